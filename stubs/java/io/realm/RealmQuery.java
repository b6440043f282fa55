/*
 * Stand-in for Realm's RealmQuery, as returned by Realm.where. Realm's engine is a native library
 * that can't load on a JVM; this query over the in-memory store only finds all objects of a class,
 * the one query the app makes.
 */
package io.realm;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> modelClass;

    RealmQuery(Realm realm, Class<E> modelClass) {
        this.realm = realm;
        this.modelClass = modelClass;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, modelClass, realm.findAll(modelClass));
    }
}
