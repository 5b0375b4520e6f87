package com.mibetro.common.persistence;

/**
 * Unchecked wrapper around an ORMLite UpdateBuilder.
 */
public interface UpdateBuilder<T, ID> extends StatementBuilder<T, ID, com.j256.ormlite.stmt.UpdateBuilder<T, ID>> {

    /**
     * Returns the number of rows updated.
     */
    int update();

    UpdateBuilder updateColumnValue(String columnName, Object value);
}
