package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/** Stand-in for Realm Java's query results; see Realm. */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    /**
     * Copies the objects into a fixed snapshot, unlike Realm's live, auto-updating results.
     */
    RealmResults(Collection<E> objects) {
        super(objects);
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> comparator = Comparator.comparing(object -> (Comparable<Object>) object.get(fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        RealmResults<E> sorted = new RealmResults<>(this);
        sorted.sort(sortOrder == Sort.ASCENDING ? comparator : comparator.reversed());
        return sorted;
    }
}
