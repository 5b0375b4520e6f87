package com.mibetro.common.core;

/**
 * The context the background services run in.
 */
public interface BackgroundContext extends BaseContext {
    /**
     * @return true while the user interface is active (or was just deactivated).
     */
    boolean isUIStateActive();
}
