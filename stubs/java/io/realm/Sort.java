// Stand-in for Realm (not runnable on a desktop JVM): sort order of query results.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
