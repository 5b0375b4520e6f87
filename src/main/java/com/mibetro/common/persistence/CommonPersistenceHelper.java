/*
 * Manages the SQLite schema for the entity classes a subclass lists in getPersistentEntities, and
 * hands out Dao wrappers and query, update and delete builders over it. Creating the database runs
 * createTables, while both upgrade and downgrade rebuild it by dropping every listed table and
 * creating it again, so stored rows are lost. The _isCreated flag is cleared while tables are
 * dropped and set again when creation ends, and getDaoWrapper refuses to return a Dao while it is
 * clear. _isUpgraded is set once a rebuild has completed.
 */
package com.mibetro.common.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mibetro.common.Log;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

abstract public class CommonPersistenceHelper extends OrmLiteSqliteOpenHelper {
	private final String TAG = getClass().getSimpleName();

	private boolean _isUpgraded;
	/**
	 * Starts true so DAOs can be obtained before any schema callback runs; only dropTables clears
	 * it.
	 */
	private boolean _isCreated = true;
	private final Object _lock = new Object();

	abstract public Class[] getPersistentEntities();

	public CommonPersistenceHelper(Context context, String dbName, int dbVersion) {
		super(context, dbName, null, dbVersion);
	}

	public void cleanTables() {
		ConnectionSource connectionSource = getConnectionSource();
		try {
			Log.d(TAG, "cleanTables is started...");
			for (Class clazz : getPersistentEntities()) {
				// Removes all rows but keeps the tables; a failure stops the loop with earlier
				// tables already emptied and is rethrown unchecked.
				TableUtils.clearTable(connectionSource, clazz);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Failed to clean tables", e);
			throw new RuntimeException(e);
		}
	}

	public void createTables() {
		ConnectionSource connectionSource = getConnectionSource();
		try {
			Log.d(TAG, "createTables is started...");
			for (Class clazz : getPersistentEntities()) {
				TableUtils.createTable(connectionSource, clazz);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Unable to create databases", e);
			throw new RuntimeException(e);
		} finally {
			// Set in finally, so the flag returns to true even when a createTable call fails
			// partway and some tables may not exist.
			_isCreated = true;
		}
	}

	public <T, ID> DeleteBuilder<T, ID> deleteBuilder(Class<T> clazz) {
		final Dao<T, ID> dao = getDaoWrapper(clazz);
		return dao.deleteBuilder();
	}

	public void dropTables() {
		// Cleared before dropping so getDaoWrapper fails fast meanwhile; if a drop throws, the
		// flag stays false until createTables runs again.
		_isCreated = false;
		final ConnectionSource connectionSource = getConnectionSource();
		try {
			Log.d(TAG, "dropTables is started...");
			for (Class clazz : getPersistentEntities()) {
				TableUtils.dropTable(connectionSource, clazz, true);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Unable to upgrade database", e);
			throw new RuntimeException(e);
		}
	}

	public <T, ID> Dao<T, ID> getDaoWrapper(Class<T> clazz) {
		if (!_isCreated) {
			throw new RuntimeException("Trying to access DB during reset DB operation");
		}
		try {
			return new Dao<T, ID>(getDao(clazz));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isCreated() {
		return _isCreated;
	}

	public boolean isUpgraded() {
		return _isUpgraded;
	}

	@Override
	public void onCreate(SQLiteDatabase database, final ConnectionSource con) {
		createTables();
	}

	@Override
	public void onDowngrade(SQLiteDatabase database, int oldVer, int newVer) {
		Log.i(TAG, "DB downgrade from " + oldVer + " to " + newVer);
		ConnectionSource connectionSource = getConnectionSource();
		DatabaseConnection saveSpecial = connectionSource.getSpecialConnection();
		// True only when no special connection was saved before, so the finally block removes only
		// a connection this method registered itself.
		boolean clearSpecial = (saveSpecial == null);
		try {
			if (clearSpecial) {
				saveSpecial = new AndroidDatabaseConnection(database, true);
				connectionSource.saveSpecialConnection(saveSpecial);
			}
			recreateDb();
		} catch (Exception e) {
			Log.e(TAG, "Unexpected exception during DB downgrade", e);
			throw new RuntimeException(e);
		} finally {
			if (clearSpecial) {
				connectionSource.clearSpecialConnection(saveSpecial);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, final ConnectionSource con, int oldVer, int newVer) {
		Log.i(TAG, "DB upgrade from " + oldVer + " to " + newVer);
		recreateDb();
	}

	private void recreateDb() {
		dropTables();
		createTables();
		_isUpgraded = true;
	}

	public <T, ID> QueryBuilder<T, ID> queryBuilder(Class<T> clazz) {
		if (!_isCreated) {
			// Only logs; the getDaoWrapper call below then throws, since it checks the same flag.
			Log.e(TAG, "Trying to access DB while it is not created yet");
		}
		final Dao<T, ID> dao = getDaoWrapper(clazz);
		return dao.queryBuilder();
	}

	public <T, ID> UpdateBuilder<T, ID> updateBuilder(Class<T> clazz) {
		final Dao<T, ID> dao = getDaoWrapper(clazz);
		return dao.updateBuilder();
	}
}
