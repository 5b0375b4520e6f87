/*
 * Hosts an editor for one custom field value. init reads the initial value and an
 * EditCustomFieldHandler from the intent, and takes the field's metadata from that handler.
 * createUI builds the control that matches the data type, and onFillUI pushes a DataHolder value
 * into it. Save, from the button or the menu, copies the control's value back into the holder,
 * validates it, passes it to the handler on a background task and finishes with the handler in the
 * OK result.
 */
package com.mibetro.ui.customfields;

import android.content.Intent;
import android.widget.Button;

import com.mibetro.common.Tools;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.asynctask.AsyncTaskKind;
import com.mibetro.common.ui.asynctask.MibetroAsyncTask;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.ActivityWithEmptyDataSource;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.devbrand.R;
import com.mibetro.staticdata.CustomFieldType;
import com.mibetro.ui.customfields.fields.BooleanField;
import com.mibetro.ui.customfields.fields.CustomField;
import com.mibetro.ui.customfields.fields.DateField;
import com.mibetro.ui.customfields.fields.FloatField;
import com.mibetro.ui.customfields.fields.IntegerField;
import com.mibetro.ui.customfields.fields.MoneyField;
import com.mibetro.ui.customfields.fields.PhoneField;
import com.mibetro.ui.customfields.fields.PickListField;
import com.mibetro.ui.customfields.fields.StringField;
import com.mibetro.ui.customfields.fields.TimeField;
import com.mibetro.ui.customfields.handlers.EditCustomFieldHandler;

/**
 * Activity to display custom fields in different views depending on data type.
 */
public class CustomFieldActivity extends ActivityWithEmptyDataSource {

	/**
	 * Carries the edited value as one string; writeToParcel and the reader constructor write and
	 * read just that string, so the two must change together.
	 */
	public static class DataHolder implements MibetroParcelable {
		private String _value;

		public DataHolder() {
		}

		private DataHolder(ParcelReader reader) {
			_value = reader.readString();
		}

		public String getValue() {
			return _value;
		}

		public void setValue(String value) {
			_value = value;
		}

		@Override
		public void writeToParcel(ParcelWriter writer) {
			writer.writeString(_value);
		}
	}

	// in parameter: initial custom field value
	public static final String INTENT_INITIAL_VALUE = "initialValue";
	// IN/OUT parameter: resultHandler - EditCustomFieldHandler
	public static final String INTENT_RESULT_HANDLER = "resultHandler";


	/**
	 * Created by onFillUI with the initial value unless restoreDataState has already set it; the
	 * control reads it in onFillUI and writes into it through fillDataHolder.
	 */
	private DataHolder _dataHolder;
	private String _defaultValue;
	private CustomFieldMetaDataHolder _fieldMetaData;
	private CustomField _field;
	// Handler will be invoked after result of editing received.
	private EditCustomFieldHandler _resultHandler;

	/**
	 * Copies the control's current value into the holder so onSave and saveDataState see the
	 * latest edits; it does nothing before the holder exists.
	 */
	private void fillDataHolder() {
		if (_dataHolder == null) return;
		_field.fillDataHolder(_dataHolder);
	}

	/**
	 * Returns false and shows a message on the first rule that fails. An empty value fails a
	 * required field of any type; otherwise only INTEGER, FLOAT and MONEY are parsed, and for
	 * those an empty value passes.
	 */
	private boolean isValid(CustomFieldType type, String data) {
		// if field required, but data is not set - report error.
		if (_fieldMetaData.isRequired() && Tools.isEmpty(data)) {
			showValidationError(
					"Field is required.");
			return false;
		}

		switch (type) {
			case INTEGER:
				try {
					if (Tools.isEmpty(data)) return true;
					// Text outside int range, such as 2147483648, throws here and is rejected.
					Integer.parseInt(data);
					break;
				} catch (NumberFormatException e) {
					showValidationError(
							"Only numeric values in range from -2147483648 to 2147483647 are allowed");
					return false;
				}
			case FLOAT:
				try {
					if (Tools.isEmpty(data)) return true;
					Float.parseFloat(data);
				} catch (NumberFormatException e) {
					showValidationError(
							"Only numeric values less than 99999999999.9999 are allowed");
					return false;
				}
				break;
			case MONEY:
				try {
					if (Tools.isEmpty(data)) return true;
					Float.parseFloat(data);
					// Limits decimals by splitting on the dot: "12.345" gives ["12", "345"], whose
					// second part has 3 digits and is rejected, while "12.34" passes.
					String[] arr = data.split("\\.");
					if (arr.length == 2 && arr[1].length() > 2) {
						showValidationError(
								"Only numeric values with 2 or less numbers after dot are allowed");
						return false;
					}
				} catch (NumberFormatException e) {
					showValidationError(
							"Only numeric values less than 99999999999.99 are allowed");
					return false;
				}
				break;

			// Other types, such as STRING or DATE, get no format check beyond the required rule.
			default:
				return true;
		}
		return true;
	}

	// Called when Save button clicked.
	private void onSave() {
		// The holder must be refreshed from the control before validation, or the check would see
		// the value from the last fill.
		fillDataHolder();
		if (!isValid(_fieldMetaData.getDataType(), _dataHolder.getValue())) return;

		executeTask(new MibetroAsyncTask<BaseActivity, Void>(AsyncTaskKind.SAVE) {
			@Override
			public Void makeBackgroundJob() throws Exception {
				_resultHandler.onResult(getContext(), _dataHolder.getValue());
				return null;
			}

			@Override
			public void handleResult(Void result, BaseActivity owner) {
				// if everything is ok - return resultHandler in OK result
				Intent intent = IntentHelper.createWithExtra(INTENT_RESULT_HANDLER, _resultHandler);
				owner.finishWithOK(intent);
			}
		});
	}

	// View creation.
	@Override
	public void createUI() {
		setContentView(R.layout.wo_edit_custom_field);

		// Create control that corresponds to custom field type.
		switch (_fieldMetaData.getDataType()) {
			case STRING:
				_field = new StringField(_fieldMetaData.getMaxLength());
				break;
			case INTEGER:
				_field = new IntegerField();
				break;
			case FLOAT:
				_field = new FloatField();
				break;
			case MONEY:
				_field = new MoneyField();
				break;
			case PHONE:
				_field = new PhoneField();
				break;
			case DATE:
				_field = new DateField();
				break;
			case TIME:
				_field = new TimeField();
				break;
			case BOOL:
				_field = new BooleanField();
				break;
			case PICK_LIST:
				_field = new PickListField(_fieldMetaData.getValues());
				break;

			case UNKNOWN:
				throw new RuntimeException("Unexpected field type.");
		}

		_field.createUI(this);

		((Button) findViewById(R.id.custom_field_button_save)).setOnClickListener(new SafeClickListener() {
			@Override
			public void handle() {
				onSave();
			}
		});

		// Only DATE and TIME fields get a clear action, which sets the held value to "" and calls
		// rebuildUI.
		if (_fieldMetaData.getDataType() == CustomFieldType.DATE
				|| _fieldMetaData.getDataType() == CustomFieldType.TIME) {
			((Button) findViewById(R.id.custom_field_button_clear)).setOnClickListener(new SafeClickListener() {
				@Override
				public void handle() {
					_dataHolder.setValue("");
					rebuildUI();
				}
			});
		}
	}

	public DataHolder getDataHolder() {
		return _dataHolder;
	}

	@Override
	public void init(Intent intent) {
		super.init(intent);
		_defaultValue = intent.getStringExtra(INTENT_INITIAL_VALUE);
		_resultHandler = (EditCustomFieldHandler) IntentHelper.getParcelableExtra(intent, INTENT_RESULT_HANDLER);
		// The metadata comes from the handler, so the handler extra must be present.
		_fieldMetaData = _resultHandler.getMetaData();
	}

	@Override
	public void onCreateOptionsMenu(MenuBuilder builder) {
		super.onCreateOptionsMenu(builder);
		builder.addSaveMenuItem(new ActivityAction<CustomFieldActivity>() {
			@Override
			public void onAction(CustomFieldActivity activity) {
				activity.onSave();
			}
		});
	}

	// fill control data.
	@Override
	public void onFillUI() {
		super.onFillUI();
		setTitle(_resultHandler.getParentName() + ": " + _fieldMetaData.getDisplayableName());

		// A holder restored by restoreDataState is kept, so the intent's initial value only seeds
		// a fresh editor.
		if (_dataHolder == null) {
			_dataHolder = new DataHolder();
			_dataHolder.setValue(_defaultValue);
		}

		_field.onFillUI(_dataHolder);
	}

	@Override
	public void restoreDataState(BundleReader reader) {
		super.restoreDataState(reader);
		_dataHolder = (DataHolder) reader.getMibetroParcelable("dataHolder");
	}

	@Override
	public void saveDataState(BundleWriter writer) {
		super.saveDataState(writer);
		// Flushes the control into the holder first so that unsaved edits are what gets stored.
		fillDataHolder();
		writer.putMibetroParcelable("dataHolder", _dataHolder);
	}
}
