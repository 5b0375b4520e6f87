/*
 * Online list data source that can fetch further pages on request and reports whether more remain
 * and whether a search was asked for.
 */
package com.mibetro.common.ui.datasources.list;

import com.mibetro.common.core.BaseContext;
import com.mibetro.common.queue.MessageSender;

public interface SearchOnlineListDataSource<T>
        extends OnlineListDataSource<T> {
    void clearNeedsSearch();

    boolean hasMoreItems();

    boolean isLastNeedsSearch();

    boolean isNeedsSearch();

    void loadMoreData(BaseContext context, MessageSender messageSender) throws Exception;
}
