package com.mibetro.ui.teamwork;

import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.ui.core.BaseActivity;

/**
 * Extends MibetroParcelable so a handler can be passed to the selection screen as an intent extra.
 */
public interface SelectionHandler<T extends BaseOnlineListDataObject> extends MibetroParcelable {

    void onClick(BaseActivity context, T dataObject);

}
