/*
 * Stand-in for Realm's @PrimaryKey annotation (realm-annotations). Realm's engine is a native
 * library that can't load on a JVM, so the in-memory io.realm stand-in finds the key field of a
 * model by looking for this annotation at run time.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
