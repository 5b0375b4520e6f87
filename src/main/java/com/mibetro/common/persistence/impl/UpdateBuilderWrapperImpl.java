/*
 * Runs ORMLite update statements through the shared builder base. It holds the global DAO lock
 * both while setting column values and while executing, and rethrows SQLException as
 * DaoRuntimeException.
 */
package com.mibetro.common.persistence.impl;

import com.mibetro.common.persistence.Dao;
import com.mibetro.common.persistence.DaoLock;
import com.mibetro.common.persistence.DaoRuntimeException;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

public class UpdateBuilderWrapperImpl<T, ID> extends StatementBuilderWrapperImpl<T, ID, UpdateBuilder<T, ID>> implements com.mibetro.common.persistence.UpdateBuilder<T, ID> {

    public UpdateBuilderWrapperImpl(Dao<T, ID> dao, UpdateBuilder<T, ID> delegate) {
        super(dao, delegate);
    }

    @Override
    public int update() {
        synchronized (DaoLock.GLOBAL_LOCK) {
            try {
                return _delegate.update();
            } catch (SQLException e) {
                throw new DaoRuntimeException(e);
            }
        }
    }

    @Override
    public com.mibetro.common.persistence.UpdateBuilder updateColumnValue(String columnName, Object value) {
        synchronized (DaoLock.GLOBAL_LOCK) {
            try {
                _delegate.updateColumnValue(columnName, value);
            } catch (SQLException e) {
                throw new DaoRuntimeException(e);
            }
        }
        return this;
    }
}
