package com.mibetro.common.persistence;

/**
 * Holds the monitor that every DAO write synchronizes on, so writes to the database never run
 * concurrently.
 */
public class DaoLock {
    public static final Object GLOBAL_LOCK = new Object();
}
