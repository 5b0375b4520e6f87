package com.mibetro.common.ui.activities.lists;

import android.app.Activity;
import android.view.View;

/**
 * An activity that makes and fills the item views of a BaseListAdapter.
 */
public interface ListActivity<T> {
    View createItemView();

    void fillItemView(View view, T listItem);

    Activity getWrappedActivity();
}
