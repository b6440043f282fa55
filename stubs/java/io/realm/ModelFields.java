/*
 * Part of the in-memory stand-in for Realm (io.realm). Realm's engine is a native library that
 * can't load on a JVM; this helper reads and copies a model's fields by reflection and finds the
 * field marked @PrimaryKey.
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

final class ModelFields {

    private ModelFields() {
    }

    /** The instance fields of a model class and its superclasses up to RealmObject. */
    static List<Field> all(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field named(Class<?> modelClass, String name) {
        for (Field field : all(modelClass)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("No field '" + name + "' in " + modelClass.getSimpleName());
    }

    static Field primaryKey(Class<?> modelClass) {
        for (Field field : all(modelClass)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(modelClass.getSimpleName() + " has no @PrimaryKey field");
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <E> E newInstance(Class<E> modelClass) {
        try {
            return modelClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + modelClass.getSimpleName(), e);
        }
    }

    /** A detached copy of a model object, field by field. */
    @SuppressWarnings("unchecked")
    static <E> E copy(E object) {
        E copy = newInstance((Class<E>) object.getClass());
        copyInto(object, copy);
        return copy;
    }

    static void copyInto(Object from, Object to) {
        for (Field field : all(from.getClass())) {
            write(field, to, read(field, from));
        }
    }
}
