/*
 * Wraps an ORMLite query builder, forwarding filters, paging and column selection to it and
 * rethrowing each SQLException as an unchecked DaoRuntimeException. Sort terms are kept in a local
 * list, and the whole list is re-sent as one raw ORDER BY string on every orderBy call, so clear()
 * empties both the delegate and that list. Counting goes back through the DAO wrapper with this
 * builder, and the int-column helper runs raw SQL through the DAO's ORMLite delegate.
 */
package com.mibetro.common.persistence.impl;

import com.mibetro.common.persistence.Dao;
import com.mibetro.common.persistence.DaoRuntimeException;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class QueryBuilderWrapperImpl<T, ID> extends StatementBuilderWrapperImpl<T, ID, QueryBuilder<T, ID>> implements com.mibetro.common.persistence.QueryBuilder<T, ID> {

    /**
     * Rendered sort terms in call order; the first one added is the primary sort key.
     */
    private final List<String> _orderBys = new ArrayList<String>();

    public QueryBuilderWrapperImpl(Dao<T, ID> dao, QueryBuilder<T, ID> delegate) {
        super(dao, delegate);
    }

    /**
     * Joins the terms with commas and no trailing separator, e.g. ["`a`  ASC", "`b`  DESC"] gives
     * "`a`  ASC,`b`  DESC"; an empty list gives an empty string.
     */
    private String getAllOrderBys() {
        StringBuilder sb = new StringBuilder();
        int size = _orderBys.size();
        for (int i = 0; i < size; i++) {
            sb.append(_orderBys.get(i));
            if (i != (size - 1)) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    @Override
    public void clear() {
        super.clear();
        _orderBys.clear();
    }

    @Override
    public com.mibetro.common.persistence.QueryBuilder<T, ID> distinct() {
        _delegate.distinct();
        return this;
    }

    @Override
    public com.mibetro.common.persistence.QueryBuilder<T, ID> having(String condition) {
        _delegate.having(condition);
        return this;
    }

    @Override
    public com.mibetro.common.persistence.QueryBuilder<T, ID> offset(Long start) {
        try {
            _delegate.offset(start);
            return this;
        } catch (SQLException e) {
            throw new DaoRuntimeException(e);
        }
    }

    @Override
    public com.mibetro.common.persistence.QueryBuilder<T, ID> orderBy(String columnName, boolean ascending) {
        // The column name is backquoted, and the ternary's leading space leaves two spaces before
        // ASC or DESC, which SQL accepts.
        _orderBys.add("`"+columnName+"` " + (ascending ? " ASC" : " DESC"));
        _delegate.orderByRaw(getAllOrderBys());
        return this;
    }

    @Override
    public com.mibetro.common.persistence.QueryBuilder<T, ID> orderByCaseInsensitive(String columnName, boolean ascending) {
        // Same as orderBy but adds COLLATE NOCASE so text compares without regard to letter case;
        // calling orderBy("name", true) and then this with ("title", false) sends "`name`
        // ASC,`title` COLLATE NOCASE  DESC".
        _orderBys.add("`"+columnName+"` COLLATE NOCASE " + (ascending ? " ASC" : " DESC"));
        _delegate.orderByRaw(getAllOrderBys());
        return this;
    }

    @Override
    public List<T> query() {
        try {
            return _delegate.query();
        } catch (SQLException e) {
            throw new DaoRuntimeException(e);
        }
    }

    @Override
    public long queryForCountAll() {
        // The count flag stays set on this builder after the call.
        setCountOf(true);
        return _daoWrapper.countOf(this);
    }

    @Override
    public T queryForFirst() {
        try {
            return _delegate.queryForFirst();
        } catch (SQLException e) {
            throw new DaoRuntimeException(e);
        }
    }

    @Override
    public List<Integer> queryForSpecificIntColumn(String columnName) {
        // Narrows the selection to one column and makes it distinct, which also changes this
        // builder for later queries; each row's first value is cast to Integer because the raw
        // query was told to read it as INTEGER.
        _delegate.selectColumns(columnName);
        _delegate.distinct();
        try {
            GenericRawResults<Object[]> rawResults = _daoWrapper.getDelegate().queryRaw(_delegate.prepareStatementString(), new DataType[]{DataType.INTEGER});
            List<Object[]> values = rawResults.getResults();
            List<Integer> ret = new ArrayList<Integer>(values.size());
            for (Object[] vals : values) {
                ret.add((Integer)vals[0]);
            }
            return ret;
        } catch (SQLException e) {
            throw new DaoRuntimeException(e);
        }
    }

    @Override
    public String[] queryRawFirst() {
        try {
            return _delegate.queryRawFirst();
        } catch (SQLException e) {
            throw new DaoRuntimeException(e);
        }
    }

    @Override
    public com.mibetro.common.persistence.QueryBuilder<T, ID> selectColumns(String... columns) {
        _delegate.selectColumns(columns);
        return this;
    }

    @Override
    public com.mibetro.common.persistence.QueryBuilder<T, ID> setCountOf(boolean countOf) {
        _delegate.setCountOf(countOf);
        return this;
    }
}
