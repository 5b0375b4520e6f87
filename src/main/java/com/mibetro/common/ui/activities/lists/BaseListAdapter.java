/*
 * Lays list rows out in three bands: header views, then the items of the inner list, then footer
 * views. Row indexes are mapped to items by subtracting the header count, and to footers by
 * subtracting the header and item counts. Item rows are created and filled through the owning
 * ListActivity. Header and footer views are returned as given, except that any set to GONE is
 * replaced by a blank View. Taps are forwarded to the click listener only for item rows.
 */
package com.mibetro.common.ui.activities.lists;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaseListAdapter<T> extends BaseAdapter {
    protected final String TAG = getClass().getSimpleName();

    private final ListActivity<T> _activity;

    /**
     * Starts as an empty list, so getCount and the position checks work before setList is first
     * called.
     */
    private List<T> _list = Collections.emptyList();

    private final List<View> _headerViews = new ArrayList<View>();
    private final List<View> _footerViews = new ArrayList<View>();

    private BaseListActivity.OnListItemClickListener<T> _clickListener = null;

    public <ActivityT extends Activity & ListActivity<T>> BaseListAdapter(ActivityT listActivity) {
        _activity = listActivity;
    }

    public void addFooterView(View view) {
        _footerViews.add(view);
        // Each add triggers a notify, so the list view picks up the new row right away.
        notifyDataSetChanged();
    }

    public void addHeaderView(View headerView) {
        _headerViews.add(headerView);
        notifyDataSetChanged();
    }

    /**
     * With 1 header, 3 items and 1 footer, row 4 gives 4 - (1 + 3) = 0, the first footer.
     */
    private int adjustFooterPosition(int position) {
        final int headerSize = _headerViews.size();
        final int listSize = _list.size();
        return position - (headerSize + listSize);
    }

    private int adjustListPosition(int position) {
        // With 1 header, row 1 maps to item 0 of _list.
        return position - _headerViews.size();
    }

    public int getCount() {
        return _headerViews.size() + _footerViews.size() + _list.size();
    }

    /**
     * Header and footer rows have no data item and return null.
     */
    public Object getItem(int rowIndex) {
        if (isInnerListPosition(rowIndex)) {
            return getInnerItem(rowIndex);
        }
        return null;

    }

    private T getInnerItem(int pos) {
        return _list.get(adjustListPosition(pos));
    }

    public long getItemId(int rowIndex) {
        // The id is just the row index, so ids change whenever headers or items are added before a
        // row.
        return rowIndex;
    }

    public int getItemViewType(int rowIndex) {
        if (isInnerListPosition(rowIndex)) {
            return 0;
        }
        // IGNORE_ITEM_VIEW_TYPE keeps ListView from recycling header and footer views, so they are
        // never passed back as convertedView for an item row.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    private boolean isHeaderPosition(int pos) {
        return pos < _headerViews.size();
    }

    private boolean isInnerListPosition(int pos) {
        return pos >= _headerViews.size() && pos < _headerViews.size() + _list.size();
    }

    public View getView(int position, View convertedView, ViewGroup viewGroup) {
        if (isHeaderPosition(position)) {
            return transformHeaderFooterView(_headerViews.get(position));
        }

        if (isInnerListPosition(position)) {
            View view = convertedView;
            // Any recycled view is an item row of type 0, first created by createItemView, so it
            // can be filled again.
            if (view == null) {
                view = _activity.createItemView();
            }

            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            _activity.fillItemView(view, getInnerItem(position));
            return view;
        }

        return transformHeaderFooterView(_footerViews.get(adjustFooterPosition(position)));
    }

    public int getViewTypeCount() {
        return 2;
    }

    private View transformHeaderFooterView(View view) {
        // A GONE view would still take a row position, so an empty View built on the wrapped
        // activity is returned in its place.
        if (View.GONE == view.getVisibility()) {
            return new View(_activity.getWrappedActivity());
        }
        return view;
    }

    public boolean isEmpty() {
        // Only items count, so the list view's empty view shows when there are no items even if
        // headers or footers exist.
        return _list.isEmpty();
    }

    public void onClick(int rowIndex) {
        // Taps on header or footer rows, or made while no listener is set, are ignored.
        if (isInnerListPosition(rowIndex) && null != _clickListener) {
            T item = getInnerItem(rowIndex);
            _clickListener.onClick(item);
        }
    }

    public void setClickListener(BaseListActivity.OnListItemClickListener<T> clickListener) {
        _clickListener = clickListener;
    }

    public void setList(List<T> list) {
        // Copies the list, so later changes to the caller's list do not change the rows until
        // setList is called again.
        _list = new ArrayList<T>(list);
        notifyDataSetChanged();
    }
}
