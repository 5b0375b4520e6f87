/*
 * Implements ActionBarWrapper on the AppCompat support action bar of one BaseActivity, captured at
 * construction. Each action bar call is skipped when the activity has no support action bar, while
 * setTitle still sets the activity's own title.
 */
package com.mibetro.common.ui.actionbar;

import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.devbrand.R;

public class ActionBarWrapper4x implements ActionBarWrapper {

    private final BaseActivity _activity;
    private final ActionBar _actionBarOrNull;

    public ActionBarWrapper4x(BaseActivity activity) {
        // A null activity fails here at once, before getSupportActionBar is called on it.
        if(activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        _activity = activity;
        _actionBarOrNull = activity.getSupportActionBar();
        boolean isRootStackActivity = activity.isRootStackActivity();
        initActionBar(isRootStackActivity);
    }

    /**
     * The display options set here are replaced by those in updateActionBarSettings, which runs
     * right after.
     */
    private void initActionBar(boolean isRootStackActivity) {
        if (_actionBarOrNull != null) {
            _actionBarOrNull.setDisplayOptions(!isRootStackActivity ? ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO : ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);
        }
        updateActionBarSettings();
    }

    private void updateActionBarSettings() {
        if (_actionBarOrNull == null) {
            return;
        }

        // Task-root and login activities get the logo without an up arrow; any other activity gets
        // the up arrow with the combined logo-and-back indicator.
        final boolean webMenu = _activity.isTaskRoot() ||
                _activity.getContext().getLifeCycleActivitiesHelper().isLoginActivity(_activity);

        _actionBarOrNull.setDisplayOptions(!webMenu ? ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME : ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        _actionBarOrNull.setDisplayUseLogoEnabled(webMenu);
        _actionBarOrNull.setDisplayHomeAsUpEnabled(!webMenu);
        _actionBarOrNull.setDisplayShowHomeEnabled(true);

        if (webMenu) {
            // No need to set Home As Up Indicator
            _actionBarOrNull.setLogo(R.drawable.ic_logo);
        } else {
            _actionBarOrNull.setHomeAsUpIndicator(R.drawable.ic_logo_and_back);
        }
    }

    @Override
    public void invalidate() {
        if (_actionBarOrNull != null) {
            _activity.supportInvalidateOptionsMenu();
            _activity.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void prepareMenuItem(MenuItem menuItem, final boolean webMenu) {
        // With a web menu the item shows in the bar when there is room; otherwise it always goes
        // to the overflow menu.
        menuItem.setShowAsAction(webMenu ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public void setTitle(final BaseActivity activity, final CharSequence title, final CharSequence subTitle) {
        activity.setTitle(title);
        // The activity title is set even without an action bar; the subtitle only reaches the bar.
        if (_actionBarOrNull != null) {
            _actionBarOrNull.setTitle(title);
            _actionBarOrNull.setSubtitle(subTitle);
        }
    }
}
