package com.mibetro.common.persistence;

/**
 * Unchecked wrapper around an ORMLite DeleteBuilder.
 */
public interface DeleteBuilder<T, ID> extends StatementBuilder<T, ID, com.j256.ormlite.stmt.DeleteBuilder<T, ID>> {

    /**
     * Returns the number of rows deleted.
     */
    int delete();
}
