package com.mibetro.common.persistence;

import java.util.List;

/**
 * Unchecked wrapper around an ORMLite QueryBuilder. The builder methods return this builder.
 */
public interface QueryBuilder<T, ID> extends StatementBuilder<T, ID, com.j256.ormlite.stmt.QueryBuilder<T, ID>> {

    QueryBuilder<T, ID> distinct();

    QueryBuilder<T, ID> having(String condition);

    QueryBuilder<T, ID> offset(Long start);

    QueryBuilder<T, ID> orderBy(String columnName, boolean ascending);

    QueryBuilder<T, ID> orderByCaseInsensitive(String columnName, boolean ascending);

    List<T> query();

    long queryForCountAll();

    T queryForFirst();

    /**
     * The distinct values of one integer column.
     */
    List<Integer> queryForSpecificIntColumn(String columnName);

    String[] queryRawFirst();

    QueryBuilder<T, ID> selectColumns(String... columns);

    QueryBuilder<T, ID> setCountOf(boolean countOf);
}
