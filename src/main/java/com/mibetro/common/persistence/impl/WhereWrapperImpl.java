/*
 * Adapts an ORMLite Where clause to the application's Where interface. Each condition method
 * forwards to the wrapped clause and returns this, so calls chain as in
 * where().eq(...).and().gt(...). Checked SQLException is rethrown here as plain RuntimeException,
 * not as DaoRuntimeException as in the builders. Methods that take other Where or QueryBuilder
 * wrappers unwrap them through getDelegate(), so ORMLite only sees its own types, and query(),
 * iterator() and toString() are answered by the wrapped clause.
 */
package com.mibetro.common.persistence.impl;

import com.mibetro.common.persistence.QueryBuilder;
import com.mibetro.common.persistence.Where;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.List;

public class WhereWrapperImpl<T, ID> implements Where<T, ID> {

    /**
     * All clause state lives in this ORMLite object and the wrapper keeps nothing else, so two
     * wrappers over one delegate see the same conditions.
     */
    private final com.j256.ormlite.stmt.Where<T, ID> _delegate;

    public WhereWrapperImpl(com.j256.ormlite.stmt.Where<T, ID> delegate) {
        _delegate = delegate;
    }

    @Override
    public PreparedQuery<T> prepare() {
        return null;
    }

    @Override
    public Where<T, ID> and() {
        // The no-argument and(), or() and not() join the conditions around them inside the ORMLite
        // clause and declare no checked exception, so they need no try block.
        _delegate.and();
        return this;
    }

    @Override
    public Where<T, ID> between(String columnName, Object low, Object high) {
        try {
            _delegate.between(columnName, low, high);
            return this;
        } catch (SQLException e) {
            // The SQLException is kept as the cause, so callers can still reach it through
            // getCause().
            throw new RuntimeException(e);
        }
    }

    @Override
    public Where<T, ID> clear() {
        _delegate.clear();
        return this;
    }

    @Override
    public Where<T, ID> eq(String columnName, Object value) {
        try {
            _delegate.eq(columnName, value);
            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Where<T, ID> exists(QueryBuilder<?, ?> queryBuilder) {
        // Only the ORMLite builder inside queryBuilder is passed on, so that builder must already
        // hold its subquery conditions.
        _delegate.exists(queryBuilder.getDelegate());
        return this;
    }

    @Override
    public Where<T, ID> ge(String columnName, Object value) {
        try {
            _delegate.ge(columnName, value);
            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public com.j256.ormlite.stmt.Where<T, ID> getDelegate() {
        return _delegate;
    }

    @Override
    public Where<T, ID> gt(String columnName, Object value) {
        try {
            _delegate.gt(columnName, value);
            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Where<T, ID> idEq(ID id) {
        try {
            _delegate.idEq(id);
            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Where<T, ID> in(String columnName, Iterable<?> objects) {
        try {
            _delegate.in(columnName, objects);
            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Where<T, ID> isNotNull(String columnName) {
        try {
            _delegate.isNotNull(columnName);
            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Where<T, ID> isNull(String columnName) {
        try {
            _delegate.isNull(columnName);
            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public CloseableIterator<T> iterator() {
        try {
            return _delegate.iterator();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Where<T, ID> le(String columnName, Object value) {
        try {
            _delegate.le(columnName, value);
            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Where<T, ID> like(String columnName, Object value) {
        try {
            _delegate.like(columnName, value);
            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Where<T, ID> lt(String columnName, Object value) {
        try {
            _delegate.lt(columnName, value);
            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Where<T, ID> ne(String columnName, Object value) {
        try {
            _delegate.ne(columnName, value);
            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Where<T, ID> not() {
        _delegate.not();
        return this;
    }

    @Override
    public Where<T, ID> notIn(String columnName, Iterable<?> objects) {
        try {
            _delegate.notIn(columnName, objects);
            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Where<T, ID> or() {
        _delegate.or();
        return this;
    }

    @Override
    public List<T> query() {
        try {
            return _delegate.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return _delegate.toString();
    }

    @Override
    public Where<T, ID> and(Where<T, ID> first, Where<T, ID> second, Where<T, ID>... others) {
        int length = others.length;
        // A generic array cannot be created directly, so a raw Where array is made and the warning
        // is suppressed.
        @SuppressWarnings("unchecked")
        com.j256.ormlite.stmt.Where<T, ID>[] delegateOtherses = new com.j256.ormlite.stmt.Where[length];
        for (int i=0; i<length; i++) {
            delegateOtherses[i] = others[i].getDelegate();
        }
        _delegate.and(first.getDelegate(), second.getDelegate(), delegateOtherses);
        return this;
    }

    @Override
    public Where<T, ID> not(Where<T, ID> comparison) {
        // Negates the single comparison carried by the given wrapper.
        _delegate.not(comparison.getDelegate());
        return this;
    }

    @Override
    public Where<T, ID> or(Where<T, ID> first, Where<T, ID> second, Where<T, ID>... others) {
        int length = others.length;
        @SuppressWarnings("unchecked")
        com.j256.ormlite.stmt.Where<T, ID>[] delegateOtherses = new com.j256.ormlite.stmt.Where[length];
        for (int i=0; i<length; i++) {
            delegateOtherses[i] = others[i].getDelegate();
        }
        _delegate.or(first.getDelegate(), second.getDelegate(), delegateOtherses);
        return this;
    }

    @Override
    public Where<T, ID> in(String columnName, QueryBuilder<?, ?> queryBuilder) {
        try {
            // Subquery form: the column is matched against the rows selected by the wrapped
            // ORMLite query builder.
            _delegate.in(columnName, queryBuilder.getDelegate());
            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public Where<T, ID> notIn(String columnName, Object... objects) {
        try {
            _delegate.notIn(columnName, objects);
            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Where<T, ID> in(String columnName, Object... objects) {
        try {
            _delegate.in(columnName, objects);
            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Where<T, ID> notIn(String columnName, QueryBuilder<?, ?> queryBuilder) {
        try {
            _delegate.notIn(columnName, queryBuilder.getDelegate());
            return this;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
