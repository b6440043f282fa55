/*
 * Stand-in for Realm's RealmObjectProxy, the interface its generated managed proxies implement.
 * Realm's engine is a native library that can't load on a JVM; the in-memory stand-in makes no
 * proxies, so models/ServiceProvider's instanceof check is always false.
 */
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
