/*
 * Base for the delete, query and update wrappers. It holds the DAO wrapper and the ORMLite
 * builder, and tracks the last Where wrapper so that andWhere() can chain onto it.
 */
package com.mibetro.common.persistence.impl;

import com.mibetro.common.persistence.Dao;
import com.mibetro.common.persistence.Where;
import com.j256.ormlite.stmt.StatementBuilder;

public abstract class StatementBuilderWrapperImpl<T, ID, DelegateT extends StatementBuilder<T, ID>> implements com.mibetro.common.persistence.StatementBuilder<T, ID, DelegateT> {

    /**
     * Taken from the runtime class, so each subclass logs under its own simple name.
     */
    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Set by where() and setWhere(), and reset by clear().
     */
    private Where<T, ID> _currentWhere = null;
    protected final Dao<T, ID> _daoWrapper;
    protected final DelegateT _delegate;

    public StatementBuilderWrapperImpl(Dao<T, ID> dao, DelegateT delegate) {
        _daoWrapper = dao;
        _delegate = delegate;
    }

    @Override
    public Where<T, ID> andWhere() {
        if (_currentWhere != null) {
            return _currentWhere.and();
        }
        return where();
    }

    @Override
    public void clear() {
        _delegate.clear();
        _currentWhere = null;
    }

    @Override
    public DelegateT getDelegate() {
        return _delegate;
    }

    @Override
    public void setWhere(Where<T, ID> where) {
        // where must be non-null, since its ORMLite delegate is read before anything is stored.
        _delegate.setWhere(where.getDelegate());
        _currentWhere = where;
    }

    @Override
    public Where<T, ID> where() {
        _currentWhere = new WhereWrapperImpl<T, ID>(_delegate.where());
        return _currentWhere;
    }
}
