package io.realm;

/** Stand-in for Realm Java's sort order; see Realm. */
public enum Sort {
    ASCENDING, DESCENDING
}
