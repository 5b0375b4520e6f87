/*
 * Hands out increasing ints from a counter. The shared global instance starts at 10000, so its
 * first id is 10001. Synchronization keeps concurrent callers from getting duplicates.
 */
package com.mibetro.common.utils;

public class UniqueIdGenerator {
    public static final int DEFAULT_INITIAL_ID = 10000;

    private int _currentId;

    private static UniqueIdGenerator _generator = new UniqueIdGenerator(DEFAULT_INITIAL_ID);

    public UniqueIdGenerator(int defaultInitialId) {
        _currentId = defaultInitialId;
    }

    public static int generateNextGlobalId() {
        return _generator.generateNextId();
    }

    public synchronized int generateNextId() {
        return ++_currentId;
    }
}
