package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Realm Java, whose native library is built for Android devices only: an in-memory
 * store of RealmObjects by class, started empty by init and kept for the app's life.
 */
public class Realm {
    private static Map<Class<?>, List<Object>> store;

    public static void init(Context context) {
        store = new HashMap<>();
    }

    public static Realm getDefaultInstance() {
        if (store == null)
            throw new IllegalStateException("Call Realm.init(Context) first");
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        List<E> objects = new ArrayList<>();
        for (Object object : store.getOrDefault(clazz, new ArrayList<>()))
            objects.add(clazz.cast(object));
        return new RealmQuery<>(objects);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        store.computeIfAbsent(object.getClass(), k -> new ArrayList<>()).add(object);
        return object;
    }

    public void close() {
    }
}
