/*
 * Edits a date through a picker dialog rather than by typing. Clicking the read-only box opens a
 * dialog seeded from the activity's DataHolder. OnDateSetListener formats the chosen millis into
 * that holder and asks the activity to reload, and onFillUI displays the holder's value.
 */
package com.mibetro.ui.customfields.fields;

import android.widget.TextView;

import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.dialogs.PersistentDateTimeDialog;
import com.mibetro.staticdata.CustomFieldType;
import com.mibetro.ui.customfields.CustomFieldActivity;
import com.mibetro.ui.customfields.CustomFieldUtils;

public class DateField implements CustomField {
	private TextView _input;

	public void createUI(final CustomFieldActivity customFieldActivity) {
		customFieldActivity.setContentView(com.mibetro.devbrand.R.layout.custom_field_date_time);
		_input = (TextView) customFieldActivity.findViewById(com.mibetro.devbrand.R.id.custom_field_input);
		_input.setClickable(true);
		// The box is not focusable, so no keyboard opens, and clickable, so taps reach the
		// listener below; that listener is the only way the value changes.
		_input.setFocusable(false);
		_input.setOnClickListener(new SafeClickListener() {
			@Override
			public void handle() {
				customFieldActivity.showDialog(PersistentDateTimeDialog.createDateDialog(CustomFieldUtils
						.getDateValueForEdit(customFieldActivity.getDataHolder().getValue()), true, new OnDateSetListener()));
			}
		});
	}

	public void fillDataHolder(CustomFieldActivity.DataHolder dataHolder) {
		//тут ничего делать не надо, данные из _input в holder.value попадают через @see OnDateSetListener
	}

	public void onFillUI(CustomFieldActivity.DataHolder dataHolder) {
		_input.setText(CustomFieldUtils.getDisplayableValue(dataHolder.getValue(), CustomFieldType.DATE));
	}

	/**
	 * Being static, it keeps no reference to this field or its text box; it reaches state only
	 * through the activity passed to onDateSet.
	 */
	public static class OnDateSetListener implements PersistentDateTimeDialog.DateSetListener<CustomFieldActivity> {
		public void onDateSet(CustomFieldActivity customFieldFragment, long timeInMillis) {
			customFieldFragment.getDataHolder().setValue(CustomFieldUtils.formatDateValue(timeInMillis));
			customFieldFragment.loadDataAndUpdateUI();
		}
	}
}
