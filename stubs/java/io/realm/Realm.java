/*
 * Stand-in for Realm's Java API (io.realm.Realm). Realm's storage engine is a native library built
 * for Android devices and can't load on a JVM, so this keeps objects in memory, per configuration,
 * by class and primary key, and does for real what models/ServiceProvider and DatabaseHelper call.
 * Objects handed out by queries are the stored ones, so setters on them change the store, as on a
 * managed object; copyFromRealm gives detached copies. Asynchronous transactions are queued on the
 * main thread, so they run after the caller returns.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    /** Configuration path -> model class -> primary key -> stored object. */
    private static final Map<String, Map<Class<?>, Map<Object, RealmObject>>> STORES = new HashMap<>();

    private final Map<Class<?>, Map<Object, RealmObject>> store;

    private Realm(Map<Class<?>, Map<Object, RealmObject>> store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized Context getApplicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return applicationContext;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        Map<Class<?>, Map<Object, RealmObject>> store = STORES.get(defaultConfiguration.getPath());
        if (store == null) {
            store = new HashMap<>();
            STORES.put(defaultConfiguration.getPath(), store);
        }
        return new Realm(store);
    }

    /** Drops everything stored under the configuration; true if it held a store. */
    public static synchronized boolean deleteRealm(RealmConfiguration configuration) {
        return STORES.remove(configuration.getPath()) != null;
    }

    /**
     * No rollback: writes made before an exception stay, unlike Realm, which cancels the
     * transaction and rethrows.
     */
    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            transaction.execute(this);
        }
    }

    public void executeTransactionAsync(final Transaction transaction) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                executeTransaction(transaction);
            } catch (RuntimeException e) {
                Log.e("Realm", "Async transaction failed", e);
            }
        });
    }

    /**
     * Works with no transaction open, unlike Realm, which throws IllegalStateException outside a
     * write transaction.
     */
    public <E extends RealmObject> E createObject(Class<E> modelClass, Object primaryKeyValue) {
        synchronized (store) {
            Map<Object, RealmObject> table = table(modelClass);
            if (table.containsKey(primaryKeyValue)) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
            }
            E object = ModelFields.newInstance(modelClass);
            ModelFields.write(ModelFields.primaryKey(modelClass), object, primaryKeyValue);
            table.put(primaryKeyValue, object);
            return object;
        }
    }

    /** Inserts a copy of the object, or overwrites the stored object with the same primary key. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (store) {
            Map<Object, RealmObject> table = table(object.getClass());
            Object key = ModelFields.read(ModelFields.primaryKey(object.getClass()), object);
            RealmObject stored = table.get(key);
            if (stored == null) {
                stored = ModelFields.newInstance(object.getClass());
                table.put(key, stored);
            }
            ModelFields.copyInto(object, stored);
            return (E) stored;
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> modelClass) {
        return new RealmQuery<>(this, modelClass);
    }

    /**
     * Copies share lists and linked objects with the stored ones; Realm's copyFromRealm copies
     * those too.
     */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        synchronized (store) {
            for (E object : realmObjects) {
                copies.add(ModelFields.copy(object));
            }
        }
        return copies;
    }

    /** Nothing to release: the store lives in memory until deleteRealm or the process ends. */
    public void close() {
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> findAll(Class<E> modelClass) {
        synchronized (store) {
            return new ArrayList<>((Collection<E>) table(modelClass).values());
        }
    }

    void delete(Class<?> modelClass, Collection<? extends RealmObject> objects) {
        synchronized (store) {
            Map<Object, RealmObject> table = table(modelClass);
            for (RealmObject object : objects) {
                table.remove(ModelFields.read(ModelFields.primaryKey(modelClass), object));
            }
        }
    }

    private Map<Object, RealmObject> table(Class<?> modelClass) {
        Map<Object, RealmObject> table = store.get(modelClass);
        if (table == null) {
            table = new LinkedHashMap<>();
            store.put(modelClass, table);
        }
        return table;
    }
}
