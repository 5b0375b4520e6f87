/*
 * Action that brings up some UI once it is given the activity to run in.
 */
package com.mibetro.common.ui.delegatedactions;

import com.mibetro.common.ui.core.BaseActivity;

public interface DelegatedUIAction<ActivityT extends BaseActivity> {
    void showUI(ActivityT activity);
}
