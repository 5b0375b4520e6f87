/*
 * Declares the ORMLite where-clause operations without checked exceptions, so DAO code can chain
 * conditions. Conditions pile up on one clause until query, iterator or prepare runs or compiles
 * it.
 */
package com.mibetro.common.persistence;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.PreparedQuery;

import java.util.List;

/**
 * Unchecked wrapper around an ORMLite Where clause. The clause methods add to the same clause and
 * return it.
 */
public interface Where<T, ID> {

    /**
     * As in ORMLite, this no-argument form joins the condition before it to the condition after
     * it.
     */
    Where<T, ID> and();

    /**
     * The arguments are conditions already built by earlier calls on this same clause, as in the
     * test, which combines them in place.
     */
    Where<T, ID> and(Where<T, ID> first, Where<T, ID> second, Where<T, ID>... others);

    Where<T, ID> between(String columnName, Object low, Object high);

    Where<T, ID> clear();

    Where<T, ID> eq(String columnName, Object value);

    Where<T, ID> exists(QueryBuilder<?, ?> queryBuilder);

    Where<T, ID> ge(String columnName, Object value);

    /**
     * The ORMLite Where that this one wraps.
     */
    com.j256.ormlite.stmt.Where<T, ID> getDelegate();

    Where<T, ID> gt(String columnName, Object value);

    Where<T, ID> idEq(ID id);

    Where<T, ID> in(String columnName, Iterable<?> objects);

    Where<T, ID> in(String columnName, Object... objects);

    Where<T, ID> in(String columnName, QueryBuilder<?, ?> queryBuilder);

    Where<T, ID> isNotNull(String columnName);

    Where<T, ID> isNull(String columnName);

    /**
     * The ORMLite iterator holds a database cursor until it is closed.
     */
    CloseableIterator<T> iterator();

    Where<T, ID> le(String columnName, Object value);

    Where<T, ID> like(String columnName, Object value);

    Where<T, ID> lt(String columnName, Object value);

    Where<T, ID> ne(String columnName, Object value);

    /**
     * As in ORMLite, this negates the condition added next.
     */
    Where<T, ID> not();

    Where<T, ID> not(Where<T, ID> comparison);

    Where<T, ID> notIn(String columnName, Iterable<?> objects);

    Where<T, ID> notIn(String columnName, Object... objects);

    Where<T, ID> notIn(String columnName, QueryBuilder<?, ?> queryBuilder);

    Where<T, ID> or();

    Where<T, ID> or(Where<T, ID> first, Where<T, ID> second, Where<T, ID>... others);

    /**
     * Compiles the clause into a query that can be run more than once.
     */
    PreparedQuery<T> prepare();

    List<T> query();
}
