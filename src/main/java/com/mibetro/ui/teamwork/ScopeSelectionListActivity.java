/*
 * Shows a searchable online list and hands the item the user picks to a handler passed in through
 * the intent. init reads the handler, the message class, the permanent filters and the title from
 * intent extras. createDataSource then builds the list from that message class and those filters,
 * and onClick passes the chosen item to the handler and closes the screen.
 */
package com.mibetro.ui.teamwork;

import android.content.Intent;

import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.messages.BaseOnlineListMessage;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.ui.activities.lists.BaseOnlineListSearchActivity;
import com.mibetro.common.ui.datasources.list.SimpleOnlineListDataSource;

import java.util.List;

public class ScopeSelectionListActivity<T extends BaseOnlineListDataObject> extends BaseOnlineListSearchActivity<T, SimpleOnlineListDataSource<T, BaseOnlineListMessage<T>>> {

    /**
     * Extra keys a caller must fill; init reads each value back by these names.
     */
    public static final String INTENT_SCREEN_TITLE = "screenTitle";
    public static final String INTENT_SELECTION_CLICK_HANDLER = "clickHandler";
    public static final String INTENT_MESSAGE_CLASS = "messageClass";
    public static final String INTENT_MESSAGE_FILTERS = "messageFilters";

    private SelectionHandler<T> _clickHandler;
    private Class<BaseOnlineListMessage<T>> _messageClass;
    private List<MessageFilter> _messageFilters;
    private String _screenTitle;

    @SuppressWarnings("unchecked")
    @Override
    public void init(Intent intent) {
        super.init(intent);
        _clickHandler = (SelectionHandler<T>) IntentHelper.getParcelableExtra(intent, INTENT_SELECTION_CLICK_HANDLER);
        _messageClass = (Class<BaseOnlineListMessage<T>>) intent.getSerializableExtra(INTENT_MESSAGE_CLASS);
        _messageFilters = IntentHelper.getParcelableArrayListExtra(intent, INTENT_MESSAGE_FILTERS);
        _screenTitle = intent.getStringExtra(INTENT_SCREEN_TITLE);
        setTitle(_screenTitle);
    }

    @Override
    public SimpleOnlineListDataSource<T, BaseOnlineListMessage<T>> createDataSource(Intent intent) {
        // Depends on _messageClass and _messageFilters being set by init, so init must have run
        // first; the filters are set as permanent on the source.
        SimpleOnlineListDataSource<T, BaseOnlineListMessage<T>> dataSource = new SimpleOnlineListDataSource(_messageClass);
        dataSource.setPermanentFilters(_messageFilters);
        return dataSource;
    }

    @Override
    public void onClick(T item) {
        _clickHandler.onClick(this, item);
        // finish() runs only after the handler returns, so the handler gets this activity before
        // it is finished.
        finish();
    }

}
