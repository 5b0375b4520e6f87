/*
 * Base for activities with no real data: any intent yields a new EmptyDataSource.
 */
package com.mibetro.common.ui.core;

import android.content.Intent;

import com.mibetro.common.ui.datasources.EmptyDataSource;

public abstract class ActivityWithEmptyDataSource extends ActivityWithDataSource<EmptyDataSource> {

	@Override
	public EmptyDataSource createDataSource(Intent intent) {
		return new EmptyDataSource();
	}

}
