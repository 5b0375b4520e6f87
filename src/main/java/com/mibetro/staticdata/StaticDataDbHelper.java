/*
 * Thin layer over a shared CommonPersistenceHelper that gives typed access to StaticData tables
 * keyed by server id: single and batch saves, deletes, lookups and counts. Each method asks the
 * helper for the class's DAO on every call instead of keeping one.
 */
package com.mibetro.staticdata;

import com.mibetro.common.persistence.CommonPersistenceHelper;
import com.mibetro.common.persistence.Dao;
import com.mibetro.common.persistence.DaoRuntimeException;
import com.mibetro.common.persistence.QueryBuilder;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Callable;

public class StaticDataDbHelper {
    private final CommonPersistenceHelper _dbHelper;

    public StaticDataDbHelper(CommonPersistenceHelper dbHelper) {
        _dbHelper = dbHelper;
    }

    /**
     * Every item goes through createOrUpdate inside a single callBatchTasks call. The whole
     * collection is written as one batch rather than one call per item.
     */
    public <T extends StaticData> void bulkSaveToDB(final Collection<T> items, Class<T> cls) {
        final Dao<T, Integer> dao = getDao(cls);
        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (T item : items) {
                    dao.createOrUpdate(item);
                }
                return null;
            }
        });
    }

    public <T extends StaticData> void deleteAllFromDB(Class<T> cls) {
        try {
            // Empties the whole table for the class. The checked SQLException is wrapped in
            // DaoRuntimeException, so callers need no throws clause.
            TableUtils.clearTable(_dbHelper.getConnectionSource(), cls);
        } catch (SQLException e) {
            throw new DaoRuntimeException(e);
        }
    }

    public <T extends StaticData> void deleteFromDB(int id, Class<T> cls) {
        _dbHelper.getDaoWrapper(cls).deleteById(id);
    }

    public <T extends StaticData> T getByServerId(int serverId, Class<T> cls) {
        // Looks the row up by server id, which is the table's primary key.
        return _dbHelper.getDaoWrapper(cls).queryForId(serverId);
    }

    public <T extends StaticData> Dao<T, Integer> getDao(Class<T> cls) {
        return _dbHelper.getDaoWrapper(cls);
    }

    public <T extends StaticData> QueryBuilder<T, Integer> getQueryBuilder(Class<T> cls) {
        return getDao(cls).queryBuilder();
    }

    public <T extends StaticData> boolean isTypeEmpty(Class<T> cls) {
        // True only when the row count is exactly zero.
        return 0 == _dbHelper.getDaoWrapper(cls).countOf();
    }

    public <T extends StaticData> void saveToDB(T item, Class<T> cls) {
        _dbHelper.getDaoWrapper(cls).createOrUpdate(item);
    }


}
