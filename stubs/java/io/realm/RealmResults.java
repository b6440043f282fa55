/*
 * Stand-in for Realm's RealmResults. Realm's engine is a native library that can't load on a JVM;
 * here results are a list of the objects in the in-memory store, taken when the query ran.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> modelClass;
    private final List<E> rows;

    RealmResults(Realm realm, Class<E> modelClass, List<E> rows) {
        this.realm = realm;
        this.modelClass = modelClass;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** A new result sorted on the named field; nulls come first in ascending order. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        final Field field = ModelFields.named(modelClass, fieldName);
        Comparator<E> order = (a, b) -> compare(ModelFields.read(field, a), ModelFields.read(field, b));
        List<E> sorted = new ArrayList<>(rows);
        sorted.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        return new RealmResults<>(realm, modelClass, sorted);
    }

    public E first(E defaultValue) {
        return rows.isEmpty() ? defaultValue : rows.get(0);
    }

    /** Removes these objects from the store; true if there were any. */
    public boolean deleteAllFromRealm() {
        if (rows.isEmpty()) {
            return false;
        }
        // Needs no transaction, unlike Realm, which throws IllegalStateException outside one.
        realm.delete(modelClass, rows);
        rows.clear();
        return true;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
