package com.mibetro.common.core;

import com.mibetro.common.ui.lifecycle.LifeCycleActivitiesHelper;

/**
 * Lets the start activities initialise the application context and find the root activity.
 */
public interface ContextInit {
    void initContext();

    boolean isLoggedIn();

    LifeCycleActivitiesHelper getLifeCycleActivitiesHelper();
}
