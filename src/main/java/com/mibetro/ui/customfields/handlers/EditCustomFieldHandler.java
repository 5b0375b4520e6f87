/*
 * Carries one custom-field edit from the screen that starts it to the code that stores the result.
 * showEditScreen records whether the field starts empty, then puts this handler into the intent
 * for CustomFieldActivity. onResult later picks INSERT, UPDATE or DELETE and passes the value to
 * the subclass's saveValue. The handler travels as a MibetroParcelable, so each subclass writes
 * its own fields after super.writeToParcel and reads them back in the same order after
 * super(reader).
 */
package com.mibetro.ui.customfields.handlers;

import android.content.Intent;

import com.mibetro.MibetroContext;
import com.mibetro.common.Tools;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.data.Operation;
import com.mibetro.ui.RequestCodes;
import com.mibetro.ui.customfields.CustomFieldActivity;
import com.mibetro.ui.customfields.CustomFieldMetaDataHolder;

public abstract class EditCustomFieldHandler implements MibetroParcelable {
	public static final int SHOW_CUSTOM_FIELD_SCREEN = RequestCodes.SHOW_CUSTOM_FIELD_SCREEN;

	private final CustomFieldMetaDataHolder _metaData;
	/**
	 * Not final, because showEditScreen sets it and it is carried across parceling.
	 */
	private boolean _isAddScenario;
	private final String _parentName;

	public EditCustomFieldHandler(CustomFieldMetaDataHolder metaData, String parentName) {
		_metaData = metaData;
		_parentName = parentName;
	}

	public EditCustomFieldHandler(ParcelReader reader) {
		_metaData = (CustomFieldMetaDataHolder) reader.readMibetroParcelable();
		_isAddScenario = reader.readBool();
		_parentName = reader.readString();
	}

	public abstract void saveValue(MibetroContext context, String newValue, Operation operation) throws Exception;

	/**
	 * Examples: starting from empty always gives INSERT; starting from "5", a new value of ""
	 * gives DELETE, while "7" or "5" again gives UPDATE.
	 */
	private Operation getOperation(String newValue) {
		if (_isAddScenario) {
			return Operation.INSERT;
		} else if (Tools.isEmpty(newValue)) {
			return Operation.DELETE;
		} else {
			return Operation.UPDATE;
		}
	}

	public CustomFieldMetaDataHolder getMetaData() {
		return _metaData;
	}

	public final String getParentName() {
		return _parentName;
	}

	public final void onResult(MibetroContext context, String newValue) throws Exception {
		//non changed
		if (Tools.isEmpty(newValue) && _isAddScenario) {
			return;
		}
		saveValue(context, newValue, getOperation(newValue));
	}

	/**
	 * 
	 * @param activity from which to call
	 * @param initialValue value for field
	 */
	public void showEditScreen(BaseActivity activity, String initialValue) {
		// Set before showScreen so that the flag is already in place when this handler goes into
		// the intent.
		_isAddScenario = Tools.isEmpty(initialValue);
		showScreen(activity, initialValue);
	}

	private void showScreen(BaseActivity activity, String initialValue) {
		Intent intent = new Intent(activity, CustomFieldActivity.class);
		intent.putExtra("initialValue", initialValue);
		IntentHelper.putExtra(intent, "resultHandler", this);
		activity.startActivityForResult(intent, SHOW_CUSTOM_FIELD_SCREEN);
	}

	public void writeToParcel(ParcelWriter writer) {
		writer.writeMibetroParcelable(_metaData);
		writer.writeBool(_isAddScenario);
		writer.writeString(_parentName);
	}
}
