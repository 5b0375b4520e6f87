/*
 * Turns a record clicked in the scope selection list into a Scope of the stored type, then passes
 * it to the wrapped ScopeSelHandler with saveSettings set to true. The class is parcelable so it
 * can travel in an intent. The private reader constructor reads the scope type and then the
 * handler, in the same order writeToParcel writes them.
 */
package com.mibetro.ui.teamwork;

import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.core.BaseActivity;

public class ScopeSelectionHandler<T extends BaseOnlineListDataObject> implements SelectionHandler<T> {
	
	private final ScopeType _scopeType;
	private final ScopeHandler.ScopeSelHandler _handler;

	public ScopeSelectionHandler(ScopeType scopeType, ScopeHandler.ScopeSelHandler teamWorkScopeSelHandler) {
		_scopeType = scopeType;
		_handler = teamWorkScopeSelHandler;
	}

	@Override
	public void onClick(BaseActivity activity, T record) {
		Scope scope = new Scope(_scopeType, record);
		_handler.handleScopeSelected(activity, scope, true);
	}

	@Override
	public void writeToParcel(ParcelWriter parcelWriter) {
		parcelWriter.writeSerializable(_scopeType);
		parcelWriter.writeMibetroParcelable(_handler);
	}


	private ScopeSelectionHandler(ParcelReader reader){
		_scopeType = (ScopeType)reader.readSerializable();
		_handler = (ScopeHandler.ScopeSelHandler)reader.readMibetroParcelable();
	}

}
