/*
 * A base context and message sender that can also load a given data source, optionally refreshing
 * it.
 */
package com.mibetro.common.ui.datasources;

import com.mibetro.common.core.BaseContext;
import com.mibetro.common.queue.MessageSender;

public interface DataSourceLoadingContext extends BaseContext, MessageSender {
    void loadDataSource(DataSource dataSource, boolean refresh) throws Exception;
}
