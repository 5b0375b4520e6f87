/*
 * Builds an activity's options menu. Every method except addSubMenu ends in one of two core add
 * overloads, by string or resource title. Each adds the item, sets its icon and attaches a
 * listener that passes the builder's activity to an ActivityAction. It then lets the action bar
 * wrapper place the item according to the actionBar flag. Runnable handlers are wrapped in an
 * action that ignores the activity. Filter and refresh items require an ActivityWithDataSource and
 * throw IllegalStateException otherwise, and submenus come back as a new builder over the same
 * activity.
 */
package com.mibetro.common.ui.core;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.mibetro.common.ui.filters.UIFiltersList;
import com.mibetro.common.ui.lifecycle.LogoutTask;
import com.mibetro.devbrand.R;
import com.mibetro.ui.filters.FilterIconDrawable;
import com.mibetro.ui.mywork.MyWorkActivity;

public class MenuBuilder {
    private final BaseActivity _activity;
    private final Menu _menu;
    private boolean _containsItems = false;
    

    public static int getSearchTitleId(UIFiltersList filtersList) {
        return filtersList.isEmpty() ? R.string.menu_filter_set : R.string.menu_filter_change;
    }

    public MenuBuilder(BaseActivity activity, Menu menu) {
        _activity = activity;
        _menu = menu;
    }

    public <ActivityT extends BaseActivity> MenuItem add(int menuTitle, int iconResId, ActivityAction<? super ActivityT> clickHandler) {
        return add(menuTitle, iconResId, false, clickHandler);
    }
    
    public <ActivityT extends BaseActivity> MenuItem addActionBar(int menuTitle, int iconResId, ActivityAction<? super ActivityT> clickHandler) {
        return add(menuTitle, iconResId, true, clickHandler);
    }

    public <ActivityT extends BaseActivity> MenuItem addActionBar(String menuTitle, int iconResId, ActivityAction<? super ActivityT> clickHandler) {
        return add(menuTitle, iconResId, true, clickHandler);
    }

    public <ActivityT extends BaseActivity> MenuItem add(int menuTitle, ActivityAction<? super ActivityT> clickHandler) {
        return add(menuTitle, 0, false, clickHandler);
    }

    public MenuItem add(int menuTitle, int iconResId, Runnable clickHandler) {
        return add(menuTitle, iconResId, false, clickHandler);
    }

    /**
     * Wraps the Runnable in an action that ignores its activity argument; the String-title
     * overload below does the same.
     */
    public MenuItem add(int menuTitle, int iconResId, boolean actionBar, final Runnable clickHandler) {
        return add(menuTitle, iconResId, actionBar, new ActivityAction<BaseActivity>() {
            @Override
            public void onAction(BaseActivity activity) {
                clickHandler.run();
            }
        });
    }

    public <ActivityT extends BaseActivity> MenuItem add(String menuTitle, ActivityAction<? super ActivityT> clickHandler) {
        return add(menuTitle, 0, false, clickHandler);
    }

    public <ActivityT extends BaseActivity> MenuItem add(String menuTitle, int iconResId, ActivityAction<? super ActivityT> clickHandler) {
        return add(menuTitle, iconResId, false, clickHandler);
    }

    public MenuItem add(String menuTitle, int iconResId, Runnable clickHandler) {
        return add(menuTitle, iconResId, false, clickHandler);
    }

    public MenuItem add(String menuTitle, int iconResId, boolean actionBar, final Runnable clickHandler) {
        return add(menuTitle, iconResId, actionBar, new ActivityAction<BaseActivity>() {
            @Override
            public void onAction(BaseActivity activity) {
                clickHandler.run();
            }
        });
    }

    public <ActivityT extends BaseActivity> MenuItem addSaveMenuItem(ActivityAction<? super ActivityT> saveClickHandler) {
        return addActionBar(R.string.menu_save, R.drawable.ic_menu_save, saveClickHandler);
    }

    /**
     * Adds the item with icon 0 and then swaps in a FilterIconDrawable that reflects hasFilters;
     * the click opens the activity's search.
     */
    private MenuItem addFilterMenuItem(int titleId, boolean hasFilters) {
        if (!(_activity instanceof ActivityWithDataSource)) {
            throw new IllegalStateException("addFilterMenuItem supported only for ActivityWithDataSource " + _activity);
        }
        MenuItem menuItem = add(titleId, 0, true, new ActivityAction<BaseActivity>() {
            @Override
            public void onAction(BaseActivity activity) {
                activity.onSearchRequested();
            }
        });

        menuItem.setIcon(new FilterIconDrawable(_activity, R.drawable.ic_menu_filter_list, hasFilters));
        return menuItem;
    }

    /**
     * Example: an empty list gives the set-filter title and hasFilters false; one or more filters
     * give the change-filter title and true.
     */
    public MenuItem addFilterMenuItem(UIFiltersList filtersList) {
        return addFilterMenuItem(getSearchTitleId(filtersList), !filtersList.isEmpty());
    }

    /**
     * The check runs while the menu is built, so the cast in the click handler below cannot fail,
     * since it is applied to this builder's final activity; the click reloads with refresh true.
     */
    public void addRefreshMenuItem() {
        if (!(_activity instanceof ActivityWithDataSource)) {
            throw new IllegalStateException("addRefreshMenuItem supported only for ActivityWithDataSource " + _activity);
        }
        addActionBar(R.string.menu_refresh, R.drawable.ic_menu_sync, new ActivityAction<BaseActivity>() {
            @Override
            public void onAction(BaseActivity activity) {
                ((ActivityWithDataSource) activity).loadDataAndUpdateUI(true);
            }
        });
    }

    /**
     * Core add for string titles; the resource-title overload below repeats its steps, so change
     * both together. The ActivityT cast is unchecked: callers must pick a type the builder's
     * activity really has.
     */
    public <ActivityT extends BaseActivity> MenuItem add(String menuTitle, int iconResId, boolean actionBar, final ActivityAction<? super ActivityT> clickHandler) {
        _containsItems = true;
        MenuItem menuItem = _menu.add(menuTitle);
        menuItem.setIcon(iconResId);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                clickHandler.onAction((ActivityT) _activity);
                // Returning false leaves the click unconsumed, so the menu's regular
                // item-selection handling still runs after the action.
                return false;
            }
        });
        
        _activity.getActionBarWrapper().prepareMenuItem(menuItem, actionBar);
        return menuItem;
    }

    public <ActivityT extends BaseActivity> MenuItem add(int menuTitle, int iconResId, boolean actionBar, final ActivityAction<? super ActivityT> clickHandler) {
        _containsItems = true;
        MenuItem menuItem = _menu.add(menuTitle);
        menuItem.setIcon(iconResId);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                clickHandler.onAction((ActivityT) _activity);
                return false;
            }
        });

        _activity.getActionBarWrapper().prepareMenuItem(menuItem, actionBar);
        return menuItem;
    }

    /**
     * Has no icon and is not placed in the action bar. With FLAG_ACTIVITY_CLEAR_TOP, if a
     * MyWorkActivity is already in the task, the activities above it are closed.
     */
    public void addMyWorkMenuItem() {
        add(R.string.menu_my_work, new ActivityAction<BaseActivity>() {
            @Override
            public void onAction(BaseActivity activity) {
                Intent intent = new Intent(activity, MyWorkActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Uses the platform power icon; the click runs a LogoutTask through the activity's
     * executeTask.
     */
    public void addLogoutMenuItem() {
        add(R.string.menu_logout, android.R.drawable.ic_lock_power_off, new ActivityAction<BaseActivity>() {
            @Override
            public void onAction(BaseActivity activity) {
                activity.executeTask(new LogoutTask());
            }
        });
    }

    /**
     * Group, id and order are all 0. The submenu's own item gets the same action-bar preparation,
     * but this builder's item flag stays unchanged; the returned builder collects the submenu's
     * children under its own flag.
     */
    public MenuBuilder addSubMenu(int titleId, int iconResId, boolean actionBar) {
        SubMenu subMenu = _menu.addSubMenu(0, 0, 0, titleId);
        subMenu.setIcon(iconResId);
        MenuItem menuItem = subMenu.getItem();
        _activity.getActionBarWrapper().prepareMenuItem(menuItem, actionBar);
        return new MenuBuilder(_activity, subMenu);
    }

    /**
     * True only after an add on this builder itself; a builder whose menu holds only submenus
     * reports false.
     */
    public boolean isContainsItems() {
        return _containsItems ;
    }
}
