/*
 * Stand-in for Realm's Sort order, used by RealmResults.sort in the in-memory io.realm stand-in
 * (Realm's engine is a native library that can't load on a JVM).
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
