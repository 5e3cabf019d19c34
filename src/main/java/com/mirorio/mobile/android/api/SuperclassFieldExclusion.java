package com.mirorio.mobile.android.api;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.reflect.Field;

/**
 * Skips a field when any ancestor of its declaring class declares a field of the same name. The
 * subclass copy is dropped and the ancestor's is kept, which avoids Gson's duplicate-name error.
 */
public class SuperclassFieldExclusion implements ExclusionStrategy {

    public boolean shouldSkipField(FieldAttributes f) {
        String name = f.getName();
        Class<?> clazz = f.getDeclaringClass();
        return isFieldInSuperclass(clazz, name);
    }

    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }

    /**
      * Returns true if this field is contained by a super class (and false otherwise).
      *
      * @param subclazz The Class object for the subclass
      * @param fieldName  The field name
      * @return true if this field is contained by a super class
      */
    private boolean isFieldInSuperclass(Class<?> subclazz, String fieldName ) {
        Class<?> superclazz = subclazz.getSuperclass();
        while (superclazz != null) {
            Field field = getField(superclazz, fieldName);
            if (field != null)
                return true;
            superclazz = superclazz.getSuperclass();
        }
        return false;
    }

    private Field getField(Class<?> clazz, String fieldName) {
        try {
            return clazz.getDeclaredField(fieldName);
        } catch (Exception e) {
            return null;
        }
    }
}
