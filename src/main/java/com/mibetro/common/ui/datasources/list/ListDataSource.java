/*
 * Data source whose loaded content is exposed as a list through getRecords.
 */
package com.mibetro.common.ui.datasources.list;

import com.mibetro.common.ui.datasources.DataSource;

import java.util.List;

public interface ListDataSource<T>
        extends DataSource {
    List<T> getRecords();
}
