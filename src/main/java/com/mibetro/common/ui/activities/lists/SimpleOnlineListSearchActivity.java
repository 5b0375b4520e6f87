/*
 * Base for list-search screens whose data source is a SimpleOnlineListDataSource for one message
 * class, fixed by the subclass constructor; each createDataSource call builds a new source from
 * that class and ignores the intent.
 */
package com.mibetro.common.ui.activities.lists;

import android.content.Intent;

import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.messages.BaseOnlineListMessage;
import com.mibetro.common.ui.datasources.list.SimpleOnlineListDataSource;

public abstract class SimpleOnlineListSearchActivity<T extends BaseOnlineListDataObject, MessageT extends BaseOnlineListMessage<T>> extends BaseOnlineListSearchActivity<T, SimpleOnlineListDataSource<T, MessageT>> {
  private final Class<MessageT> _messageClass;

  public SimpleOnlineListSearchActivity(Class<MessageT> messageClass) {
    _messageClass = messageClass;
  }

  @Override
  public SimpleOnlineListDataSource<T, MessageT> createDataSource(Intent intent) {
    return new SimpleOnlineListDataSource<T, MessageT>(_messageClass);
  }
}
