/*
 * Shows the records of a ListDataSource in a ListView through a BaseListAdapter and sends taps on
 * item rows to the abstract onClick. createUI sets the layout and wires the empty view, adapter
 * and click listener. It must run before addListHeaderView or addListFooterView, which use the
 * adapter it creates. onFillUI builds the rows from optional header items plus the records,
 * refreshes the no-data text and restores a saved scroll state once. The list view state is saved
 * and restored through BundleWriter and BundleReader under a private key.
 */
package com.mibetro.common.ui.activities.lists;

import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mibetro.common.Displayable;
import com.mibetro.common.Log;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.core.ActivityWithDataSource;
import com.mibetro.common.ui.datasources.list.ListDataSource;
import com.mibetro.devbrand.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for creating lists from local data source. To use it you need to do the following:
 * Extend, specify instances of T and DataSourceT and optionally supply layout ID.
 * Implement onClick(T item)
 * Data is fetched from data source and displayed as list
 */
public abstract class BaseListActivity<T, DataSourceT extends ListDataSource<T>> extends ActivityWithDataSource<DataSourceT> implements ListActivity<T> {
    public static final String HANDLER_INTENT_KEY = "selection_handler";
    protected static final String NO_DATA_LABEL = "No data";
    private static final String LIST_STATE_KEY = "__listState__";
    private BaseListAdapter<T> _adapter;
    /**
     * Default layout; the int constructor replaces it, and the layout must contain a ListView with
     * id base_list.
     */
    private int _layoutResID = R.layout.base_offline_list;
    private TextView _listNoDataView;
    private ListView _listView;
    /**
     * Scroll state read back in restoreUiState and waiting to be applied by the next onFillUI; it
     * is null once applied.
     */
    private Parcelable _lastListState;

    public BaseListActivity() {
        super();
    }

    public BaseListActivity(int layoutResId) {
        super();
        _layoutResID = layoutResId;
    }

    public void addListFooterView(View view) {
        // _adapter is created in createUI, so this and addListHeaderView can only be called after
        // createUI.
        _adapter.addFooterView(view);
    }

    public void addListHeaderView(View view) {
        _adapter.addHeaderView(view);
    }

    @Override
    public final View createItemView() {
        // Final bridge to the inflater overload, which is the one subclasses override.
        return createItemView(getLayoutInflater());
    }

    @Override
    public void createUI() {
        setContentView(_layoutResID);

        _listNoDataView = (TextView) findViewById(R.id.list_empty_view);
        final ListView listView = (ListView) findViewById(R.id.base_list);
        if (listView == null) {
            // Fails fast when a custom layout lacks the list, instead of failing later on a null
            // listView.
            throw new IllegalStateException("layout passed to createListUI should contain ListView with ID = R.id.base_list");
        }

        // ListView shows this view whenever the adapter reports isEmpty, which BaseListAdapter
        // bases on item rows only, so footer rows alone still leave the empty view showing.
        listView.setEmptyView(_listNoDataView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View rowView, int rowIndex, long id) {
                // rowIndex counts header views too; the adapter converts it and ignores header and
                // footer rows.
                _adapter.onClick(rowIndex);
            }
        });

        _adapter = new BaseListAdapter<T>(this);
        // The adapter reports taps only on item rows, as the item itself, and this forwards them
        // to the activity's abstract onClick.
        _adapter.setClickListener(new OnListItemClickListener<T>() {
            @Override
            public void onClick(T listItem) {
                BaseListActivity.this.onClick(listItem);
            }
        });
        listView.setAdapter(_adapter);

        listView.setDivider(ContextCompat.getDrawable(this, R.drawable.pin_line_divider));
        _listView = listView;
    }

    public View createItemView(LayoutInflater layoutInflater) {
        // Default row view for every item; the inflater is not used here.
        return new DefaultFieldLayout(this);
    }

    /**
     * Item always shown at the top of the list; null if there is none.
     */
    public T getAlwaysHeaderItem() {
        return null;
    }

    /**
     * Added only when the data source has at least one record, right after the always-shown header
     * item if there is one.
     */
    public T getNonEmptyListHeaderItem() {
        return null;
    }

    @Override
    public void fillItemView(View view, T listItem) {
        // Header items and records must all be non-null; a null here stops with an exception.
        if (null == listItem) {
            throw new IllegalStateException("List item is null");
        }

        // The default rendering only handles DefaultFieldLayout rows with Displayable items; any
        // other pairing throws, so subclasses with custom rows must override this method.
        if (view instanceof DefaultFieldLayout && listItem instanceof Displayable) {
            DefaultFieldLayout fieldLyout = (DefaultFieldLayout) view;
            fieldLyout.setLabelOnlyWeights();
            fieldLyout.setArrow(true);
            fieldLyout.setLabel(((Displayable) listItem).getDisplayableName());
        } else {
            Log.d("Failed Item", String.valueOf(listItem));
            throw new IllegalStateException("If you need custom layout you have to override fillItemView");
        }
    }

    public String getNoDataText() {
        return NO_DATA_LABEL;
    }

    @Override
    public void onFillUI() {
        super.onFillUI();
        final List<T> list = getDataSource().getRecords();
        // Room for the records plus the two optional header items. With 3 records and both headers
        // set, the rows are [always, nonEmpty, r1, r2, r3]; with 0 records only the always header
        // is added, if it is non-null.
        final List<T> toDraw = new ArrayList<T>(list.size() + 2);

        final T headerItem = getAlwaysHeaderItem();
        if (null != headerItem) {
            toDraw.add(headerItem);
        }

        if (list.size() > 0) {
            final T header = getNonEmptyListHeaderItem();
            if (null != header) {
                toDraw.add(header);
            }
        }
        toDraw.addAll(list);

        // setList copies toDraw and notifies the list view itself.
        _adapter.setList(toDraw);
        _adapter.notifyDataSetChanged();

        if (null != _listNoDataView) {
            _listNoDataView.setText(getNoDataText());
        }

        // Applied once and then cleared, so later refills do not jump back to the old scroll
        // position.
        if (_lastListState != null) {
            _listView.onRestoreInstanceState(_lastListState);
            _lastListState = null;
        }
    }

    public abstract void onClick(T listItem);

    @Override
    public void restoreUiState(BundleReader bundleReader) {
        super.restoreUiState(bundleReader);
        _lastListState = bundleReader.getParcelable(LIST_STATE_KEY);
    }

    @Override
    public void saveUiState(BundleWriter bundleWriter) {
        super.saveUiState(bundleWriter);
        // If a restored state has not yet been applied by onFillUI, that pending state is saved
        // again instead of the view's current state.
        if (null == _lastListState) {
            _lastListState = _listView.onSaveInstanceState();
        }
        bundleWriter.putParcelable(LIST_STATE_KEY, _lastListState);

    }

    /**
     * Receives the data item of a tapped row, never a header or footer row.
     */
    public interface OnListItemClickListener<T> {
        public void onClick(T t);
    }
}
