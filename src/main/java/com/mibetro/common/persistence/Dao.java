/*
 * Wraps a library DAO so that each SQLException reaches callers as the unchecked
 * DaoRuntimeException. It takes the shared DaoLock.GLOBAL_LOCK around its create, update, delete
 * and batch methods, while its query and count methods call the delegate without it. For
 * ConcurrencyObject entities, update and createOrUpdate first load the stored row and merge its
 * server id and concurrency id into the object being written. create and update demand exactly one
 * affected row, logging the entity and its stored copy before throwing otherwise. The builder
 * methods return wrappers that keep a reference back to this Dao.
 */
package com.mibetro.common.persistence;

import com.mibetro.common.Log;
import com.mibetro.common.persistence.impl.DeleteBuilderWrapperImpl;
import com.mibetro.common.persistence.impl.QueryBuilderWrapperImpl;
import com.mibetro.common.persistence.impl.UpdateBuilderWrapperImpl;
import com.mibetro.common.storage.ConcurrencyObject;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * This class is wrapper for OrmLite Dao class.
 * 
 */
public class Dao<T, ID> {
	/**
	 * The library DAO that every call forwards to; set once in the constructor.
	 */
	private final com.j256.ormlite.dao.Dao<T, ID> _delegate;
	final private static String TAG = "Dao";

	public Dao(com.j256.ormlite.dao.Dao<T, ID> delegate) {
		_delegate = delegate;
	}

	/**
	 * Keeps the stored server id when the incoming one is 0 and keeps the larger concurrency id,
	 * so a write never lowers it; e.g. incoming (server 0, concurrency 3) over stored (server 42,
	 * concurrency 5) becomes (42, 5), while an incoming concurrency of 7 would stay 7.
	 */
	private void copyDataFromStored(ConcurrencyObject data, ConcurrencyObject existingData) {
		if (data.getServerId() == 0) {
			data.setServerId(existingData.getServerId());
		}
		if (existingData.getConcurrencyId() > data.getConcurrencyId()) {
			data.setConcurrencyId(existingData.getConcurrencyId());
		}
	}

	public <CT> CT callBatchTasks(Callable<CT> callable) {
		// Holds the global lock for the whole batch, so other locked writes here wait until the
		// callable returns; any exception it throws, checked or not, is wrapped.
		synchronized (DaoLock.GLOBAL_LOCK) {
			try {
				return _delegate.callBatchTasks(callable);
			} catch (Exception e) {
				throw new DaoRuntimeException(e);
			}
		}
	}

	public void closeLastIterator() {
		try {
			_delegate.closeLastIterator();
		} catch (SQLException e) {
			throw new DaoRuntimeException(e);
		}
	}

	public CloseableIterator<T> closeableIterator() {
		return _delegate.closeableIterator();
	}

	public long countOf() {
		try {
			return _delegate.countOf();
		} catch (SQLException e) {
			throw new DaoRuntimeException(e);
		}
	}

	public int create(T data) {
		synchronized (DaoLock.GLOBAL_LOCK) {
			try {
				int updatedRows = _delegate.create(data);
				// Any count other than 1 is treated as failure; the entity and the stored row with
				// the same id, if any, are logged before the exception.
				if (updatedRows != 1) {
					Log.d(TAG, data.toString());
					Log.d(TAG, String.valueOf(queryForSameId(data)));
					throw new DaoRuntimeException("Failed to create in DB " + data);
				}
				return updatedRows;
			} catch (SQLException e) {
				throw new DaoRuntimeException(e);
			}
		}
	}

	public T createIfNotExists(T data) {
		synchronized (DaoLock.GLOBAL_LOCK) {
			try {
				// Passes straight to the library under the lock, so no concurrency merge happens
				// here, unlike createOrUpdate.
				return _delegate.createIfNotExists(data);
			} catch (SQLException e) {
				throw new DaoRuntimeException(e);
			}
		}
	}

	public com.j256.ormlite.dao.Dao.CreateOrUpdateStatus createOrUpdate(T data) {
		synchronized (DaoLock.GLOBAL_LOCK) {
			try {
				// Checked inside the try, but IllegalArgumentException is not an SQLException, so
				// it reaches the caller unwrapped.
				if (data == null) {
					throw new IllegalArgumentException("Data object is null");
				}
				// Looks up by the id field of data; null means no stored row, so the object is
				// inserted instead of updated.
				T existingData = _delegate.queryForSameId(data);
				if (existingData != null) {
					if (existingData instanceof ConcurrencyObject) {
						// The type test is made on the stored object, and data is taken to be a
						// ConcurrencyObject as well.
						copyDataFromStored((ConcurrencyObject)data, (ConcurrencyObject)existingData);
					}
					int updated = _delegate.update(data);
					// Reports created=false and updated=true with the row count from the library
					// update, which is not checked against 1 here as update() does.
					return new com.j256.ormlite.dao.Dao.CreateOrUpdateStatus(false, true, updated);
				}
				int updated = _delegate.create(data);
				return new com.j256.ormlite.dao.Dao.CreateOrUpdateStatus(true, false, updated);
			} catch (SQLException e) {
				throw new DaoRuntimeException(e);
			}
		}
	}

	public int delete(T data) {
		synchronized (DaoLock.GLOBAL_LOCK) {
			Log.i(TAG, "Deleting '" + data + "' from DB");
			try {
				return _delegate.delete(data);
			} catch (SQLException e) {
				throw new DaoRuntimeException(e);
			}
		}
	}

	public DeleteBuilder<T, ID> deleteBuilder() {
		return new DeleteBuilderWrapperImpl<T, ID>(this, _delegate.deleteBuilder());
	}

	public int deleteById(ID id) {
		synchronized (DaoLock.GLOBAL_LOCK) {
			Log.i(TAG, "Deleting '" + getDataClass().getSimpleName() + "' " + id + " from DB");
			try {
				return _delegate.deleteById(id);
			} catch (SQLException e) {
				throw new DaoRuntimeException(e);
			}
		}
	}

	public int deleteIds(Collection<ID> ids) {
		synchronized (DaoLock.GLOBAL_LOCK) {
			Log.i(TAG, "Deleting collection of IDs of '" + getDataClass().getSimpleName() + "' from DB");
			try {
				return _delegate.deleteIds(ids);
			} catch (SQLException e) {
				throw new DaoRuntimeException(e);
			}
		}
	}

	public ID extractId(T data) {
		try {
			return _delegate.extractId(data);
		} catch (SQLException e) {
			throw new DaoRuntimeException(e);
		}
	}

	public FieldType findForeignFieldType(Class<?> clazz) {
		return _delegate.findForeignFieldType(clazz);
	}

	public Class<T> getDataClass() {
		return _delegate.getDataClass();
	}

	/**
	 * Exposes the raw library DAO, whose writes skip the global lock, the concurrency merge and
	 * the row-count checks.
	 */
	public com.j256.ormlite.dao.Dao<T, ID> getDelegate() {
		return _delegate;
	}

	public <FT> ForeignCollection<FT> getEmptyForeignCollection(String s) {
		try {
			return _delegate.getEmptyForeignCollection(s);
		} catch (SQLException e) {
			throw new DaoRuntimeException(e);
		}
	}

	public CloseableWrappedIterable<T> getWrappedIterable() {
		return _delegate.getWrappedIterable();
	}

	public boolean idExists(ID id) {
		try {
			return _delegate.idExists(id);
		} catch (SQLException e) {
			throw new DaoRuntimeException(e);
		}
	}

	public boolean isTableExists() {
		try {
			return _delegate.isTableExists();
		} catch (SQLException e) {
			throw new DaoRuntimeException(e);
		}
	}

	public boolean isUpdatable() {
		return _delegate.isUpdatable();
	}

	public CloseableIterator<T> iterator() {
		return _delegate.iterator();
	}

	public String objectToString(T data) {
		return _delegate.objectToString(data);
	}

	public boolean objectsEqual(T data1, T data2) {
		try {
			return _delegate.objectsEqual(data1, data2);
		} catch (SQLException e) {
			throw new DaoRuntimeException(e);
		}
	}

	public List<T> query(PreparedQuery<T> preparedQ) {
		try {
			return _delegate.query(preparedQ);
		} catch (SQLException e) {
			throw new DaoRuntimeException(e);
		}
	}

	public QueryBuilder<T, ID> queryBuilder() {
		return new QueryBuilderWrapperImpl<T, ID>(this, _delegate.queryBuilder());
	}

	public List<T> queryForAll() {
		try {
			return _delegate.queryForAll();
		} catch (SQLException e) {
			throw new DaoRuntimeException(e);
		}
	}

	public List<T> queryForEq(String field, Object val) {
		try {
			return _delegate.queryForEq(field, val);
		} catch (SQLException e) {
			throw new DaoRuntimeException(e);
		}
	}

	public List<T> queryForFieldValues(Map<String, Object> fieldValues) {
		try {
			return _delegate.queryForFieldValues(fieldValues);
		} catch (SQLException e) {
			throw new DaoRuntimeException(e);
		}
	}

	public List<T> queryForFieldValuesArgs(Map<String, Object> fieldValues) {
		try {
			return _delegate.queryForFieldValuesArgs(fieldValues);
		} catch (SQLException e) {
			throw new DaoRuntimeException(e);
		}
	}

	public T queryForId(ID id) {
		try {
			return _delegate.queryForId(id);
		} catch (SQLException e) {
			throw new DaoRuntimeException(e);
		}
	}

	public List<T> queryForMatching(T other) {
		try {
			return _delegate.queryForMatching(other);
		} catch (SQLException e) {
			throw new DaoRuntimeException(e);
		}
	}

	public T queryForSameId(T data) {
		try {
			return _delegate.queryForSameId(data);
		} catch (SQLException e) {
			throw new DaoRuntimeException(e);
		}
	}

	public int refresh(T data) {
		try {
			return _delegate.refresh(data);
		} catch (SQLException e) {
			throw new DaoRuntimeException(e);
		}
	}

	public int update(T data) {
		synchronized (DaoLock.GLOBAL_LOCK) {
			try {
				if (data instanceof ConcurrencyObject) {
					// For ConcurrencyObject entities the stored row must already exist; a missing
					// one raises IllegalStateException, which is not wrapped.
					T existingData = _delegate.queryForSameId(data);
					if (existingData == null) {
						throw new IllegalStateException("Update is called when no existing data present " + data);
					}
					copyDataFromStored((ConcurrencyObject)data, (ConcurrencyObject)existingData);
				}
				int affectedLines = _delegate.update(data);
				// Zero rows, or more than one, counts as failure; the count, the entity and its
				// stored copy are logged before throwing.
				if (affectedLines != 1) {
					Log.d(TAG, "Affected rows count = " + affectedLines);
					Log.d(TAG, data.toString());
					Log.d(TAG, String.valueOf(queryForSameId(data)));
					throw new DaoRuntimeException("Failed to update in DB " + data);
				}
				return affectedLines;
			} catch (SQLException e) {
				throw new DaoRuntimeException(e);
			}
		}
	}

	public UpdateBuilder<T, ID> updateBuilder() {
		return new UpdateBuilderWrapperImpl<T, ID>(this, _delegate.updateBuilder());
	}

	public int updateId(T data, ID id) {
		synchronized (DaoLock.GLOBAL_LOCK) {
			try {
				// Changes the stored id of data to id under the lock; no concurrency merge is
				// applied.
				return _delegate.updateId(data, id);
			} catch (SQLException e) {
				throw new DaoRuntimeException(e);
			}
		}
	}

	public CloseableIterator<T> iterator(int i) {
		return _delegate.iterator(i);
	}

	public long countOf(QueryBuilder<T, ID> query) {
		try {
			// Builds the prepared statement from the wrapped builder's library delegate at the
			// moment of this call.
			return _delegate.countOf(query.getDelegate().prepare());
		} catch (SQLException e) {
			throw new DaoRuntimeException(e);
		}
	}

	public int delete(Collection<T> datas) {
		// Deletes all given objects in one library call under the lock; only the class name is
		// logged, not the objects.
		synchronized (DaoLock.GLOBAL_LOCK) {
			Log.i(TAG, "Deleting collection of '" + getDataClass().getSimpleName() + "' from DB");
			try {
				return _delegate.delete(datas);
			} catch (SQLException e) {
				throw new DaoRuntimeException(e);
			}
		}
	}
}
