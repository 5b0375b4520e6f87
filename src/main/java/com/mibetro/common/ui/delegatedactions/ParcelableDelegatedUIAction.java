/*
 * Combines a UI action with MibetroParcelable so the action can be stored in a parcel and run
 * later.
 */
package com.mibetro.common.ui.delegatedactions;

import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.ui.core.BaseActivity;

public interface ParcelableDelegatedUIAction<ActivityT extends BaseActivity>
        extends DelegatedUIAction<ActivityT>, MibetroParcelable {
}
