/*
 * List data source that accepts two separate sets of message filters, permanent and UI.
 */
package com.mibetro.common.ui.datasources.list;

import com.mibetro.common.filters.MessageFilter;

import java.util.List;

public interface OnlineListDataSource<T>
        extends ListDataSource<T> {
    void setPermanentFilters(List<MessageFilter> filters);

    void setUiFilters(List<MessageFilter> filters);
}
