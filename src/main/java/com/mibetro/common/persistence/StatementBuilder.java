package com.mibetro.common.persistence;

/**
 * Unchecked wrapper around an ORMLite statement builder; DelegateT is the wrapped ORMLite builder.
 */
public interface StatementBuilder<T, ID, DelegateT> {

    /**
     * Joins a new condition to the current where clause with AND, or starts one if there is none.
     */
    Where<T, ID> andWhere();

    void clear();

    DelegateT getDelegate();

    void setWhere(Where<T, ID> where);

    /**
     * Starts a new where clause for this statement.
     */
    Where<T, ID> where();
}
