package com.mibetro.common.ui.filters;

import android.content.Intent;

/**
 * A filter edited in another activity; it takes the edit result back.
 */
public interface UIFilterWithEditor extends UIFilter {
    /**
     * @return true if the result with this request code was for this filter and was taken.
     */
    boolean handleEditResult(int requestCode, Intent data);
}
