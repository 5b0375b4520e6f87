package com.mibetro.common.ui.filters;

import android.content.Context;
import android.content.Intent;

import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;

/**
 * Two-step edit flow: start an editor through a delegated action, then apply the returned intent
 * to the same filter.
 */
public interface UIFilterEditor<FilterT extends UIFilterWithEditor> {

    /**
     * Creates a delegated action that edits the filter value
     * @param filter - filter to edit
     * @param context context used to start editing
     * @param requestCode request code for the edit result
     * @return action that starts editing the filter
     */
    DelegatedUIAction createFutureEditActionWrapper(FilterT filter, final Context context, int requestCode);

    /**
     * Handles intent that returns after edit value
     * @param filter - filter to edit
     * @param intent - intent that returns after edit
     */
    void handleEditResult(FilterT filter, Intent intent);
}
