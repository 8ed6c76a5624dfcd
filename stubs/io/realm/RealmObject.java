package io.realm;

/** Stand-in for Realm Java's base class of stored models; see Realm. */
public abstract class RealmObject {

    /** The value of the named field, as Realm's queries read it. */
    Object get(String fieldName) {
        try {
            java.lang.reflect.Field field = getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + getClass().getSimpleName(), e);
        }
    }
}
