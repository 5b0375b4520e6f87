/*
 * Runs an ORMLite delete statement built through the shared builder base. It holds the global DAO
 * lock and logs the entity's simple class name before each run, and rethrows any SQLException
 * unchecked as DaoRuntimeException.
 */
package com.mibetro.common.persistence.impl;

import com.mibetro.common.Log;
import com.mibetro.common.persistence.Dao;
import com.mibetro.common.persistence.DaoLock;
import com.mibetro.common.persistence.DaoRuntimeException;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

public class DeleteBuilderWrapperImpl<T, ID> extends StatementBuilderWrapperImpl<T, ID, DeleteBuilder<T, ID>> implements com.mibetro.common.persistence.DeleteBuilder<T, ID> {

    public DeleteBuilderWrapperImpl(Dao<T, ID> dao, DeleteBuilder<T, ID> delegate) {
        super(dao, delegate);
    }

    @Override
    public int delete() {
        // Taking this lock orders the delete against any other code that synchronizes on the same
        // object, such as the update wrapper.
        synchronized (DaoLock.GLOBAL_LOCK) {
            Log.i(TAG, "Execute delete query for '" + _daoWrapper.getDataClass().getSimpleName() + "'");
            try {
                return _delegate.delete();
            } catch (SQLException e) {
                throw new DaoRuntimeException(e);
            }
        }
    }
}
