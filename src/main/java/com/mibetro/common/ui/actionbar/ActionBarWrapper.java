/*
 * Operations an activity uses to refresh its options menu, place menu items and set its title and
 * subtitle.
 */
package com.mibetro.common.ui.actionbar;

import android.view.MenuItem;

import com.mibetro.common.ui.core.BaseActivity;

public interface ActionBarWrapper {

    void invalidate();

    void prepareMenuItem(final MenuItem menuItem, final boolean webMenu);

    void setTitle(final BaseActivity activity, final CharSequence title, final CharSequence subTitle);

}
