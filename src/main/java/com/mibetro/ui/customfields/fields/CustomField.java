package com.mibetro.ui.customfields.fields;

import com.mibetro.ui.customfields.CustomFieldActivity;

/**
 * Interface for custom field
 */
public interface CustomField {
    /**
     * Initializes view's controls
     */
    void createUI(final CustomFieldActivity activity);

    /**
     * Fills DataHolder with data from UI
     */
    void fillDataHolder(CustomFieldActivity.DataHolder dataHolder);

    /**
     * Fills UI with data from DataHolder
     */
    void onFillUI(CustomFieldActivity.DataHolder dataHolder);
}
