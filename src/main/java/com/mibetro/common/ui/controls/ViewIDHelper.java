package com.mibetro.common.ui.controls;

import android.view.View;
import android.view.ViewGroup;

/**
 * Clears the ids of the views a compound control inflates, so that several such controls on one
 * screen do not save and restore each other's state under the same ids; the control keeps
 * references to its children and saves its own state.
 */
public final class ViewIDHelper {
    private ViewIDHelper() {
    }

    /**
     * Sets every descendant of the parent (not the parent itself) to View.NO_ID.
     */
    public static void resetViewIds(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); ++i) {
            final View child = parent.getChildAt(i);
            child.setId(View.NO_ID);
            if (child instanceof ViewGroup) {
                resetViewIds((ViewGroup) child);
            }
        }
    }
}
