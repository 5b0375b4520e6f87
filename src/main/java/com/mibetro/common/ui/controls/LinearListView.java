package com.mibetro.common.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.LinearLayout;

/**
 * A LinearLayout that shows its rows like a list, with the theme's list divider between them.
 */
public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        super(context);
    }

    /**
     * Shows dividers where the LinearLayout.SHOW_DIVIDER_* flags say, drawn with the theme's
     * list divider unless a divider drawable was already set.
     */
    public void setSupportShowDividers(int showDividers) {
        if (getDividerDrawable() == null) {
            final TypedArray attributes = getContext().obtainStyledAttributes(new int[] {android.R.attr.listDivider});
            setDividerDrawable(attributes.getDrawable(0));
            attributes.recycle();
        }
        setShowDividers(showDividers);
    }
}
