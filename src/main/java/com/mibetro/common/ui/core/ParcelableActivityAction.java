package com.mibetro.common.ui.core;

import com.mibetro.common.serialization.MibetroParcelable;

/**
 * An ActivityAction that can be saved with the activity state, so that it runs on the re-created
 * activity (for example after a permission request or a dialog).
 */
public interface ParcelableActivityAction<ActivityT extends MibetroActivity>
        extends ActivityAction<ActivityT>, MibetroParcelable {
}
