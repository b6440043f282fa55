/*
 * Stand-in for Realm's RealmObject base class. Realm's engine is a native library that can't load
 * on a JVM; in the in-memory stand-in a model is a plain object, so the base class carries nothing.
 */
package io.realm;

public abstract class RealmObject {
}
