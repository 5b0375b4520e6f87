/*
 * Unchecked exception the Dao wrapper throws in place of SQLException and other checked failures,
 * or with its own message.
 */
package com.mibetro.common.persistence;

import java.sql.SQLException;

public class DaoRuntimeException extends RuntimeException {
	public DaoRuntimeException(String detailMessage) {
		super(detailMessage);
	}

	public DaoRuntimeException(SQLException e) {
		super(e);
	}

	public DaoRuntimeException(Exception e) {
		super(e);
	}
}
