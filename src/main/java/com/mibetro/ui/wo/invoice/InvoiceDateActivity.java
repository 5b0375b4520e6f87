/*
 * Edits the invoice date of a work order. init takes the order's storage id from the "storageWoId"
 * extra. onFillUI loads the order, creates the DataHolder once from the stored date, and shows it
 * in a field that opens a date dialog when tapped. The dialog listener writes the chosen date into
 * the holder and refreshes the screen. The holder is saved and restored with the activity state
 * under "dataHolder", so a date picked but not yet saved survives recreation. Saving, from the
 * button or the menu, writes the date, updates the order, sends an INVOICE_DATE message and
 * finishes with RESULT_OK.
 */
package com.mibetro.ui.wo.invoice;

import android.content.Intent;
import android.widget.Button;

import com.mibetro.common.Tools;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.controls.EditText;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.ActivityWithEmptyDataSource;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.dialogs.PersistentDateTimeDialog;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.devbrand.R;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.update.WOUpdateMessage;

public class InvoiceDateActivity extends ActivityWithEmptyDataSource {
	private EditText _date;
	private Button _save;
	private StorageId _woId;
	private DataHolder _dataHolder;

	private void onSave() {
		WorkOrder wo = getContext().getWorkOrderManager().getAnyWOByStorageId(_woId);
		// An empty field clears the invoice date by storing 0. Otherwise the date kept in the
		// holder is used, not the text in the field.
		if (Tools.isEmpty(_date.getStringValue())) {
			wo.setInvoiceDate(0);
		} else {
			wo.setInvoiceDate(_dataHolder.getDate());
		}
		getContext().getWorkOrderManager().updateWO(wo);

		final WOUpdateMessage message =
				new WOUpdateMessage(wo.getStorageId(), WOUpdateMessage.UpdateField.INVOICE_DATE);
		getContext().getMessageManager().sendMessage(message);

		setResult(RESULT_OK, new Intent());
		finish();
	}

	@Override
	public void createUI() {
		setContentView(R.layout.invoice_date);

		_date = (EditText)findViewById(R.id.invoice_date_current_value);
		_save = (Button)findViewById(R.id.invoice_date_submit);
	}

	@Override
	public void init(Intent args) {
		super.init(args);
		_woId = (StorageId)args.getSerializableExtra("storageWoId");
	}

	@Override
	public void onCreateOptionsMenu(MenuBuilder menuBuilder) {
		super.onCreateOptionsMenu(menuBuilder);
		// The save menu action is handed the activity instance and runs the same onSave as the
		// button.
		menuBuilder.addSaveMenuItem(new ActivityAction<InvoiceDateActivity>() {
			@Override
			public void onAction(InvoiceDateActivity targetActivity) {
				targetActivity.onSave();
			}
		});
	}

	/* main content */
	@Override
	public void onFillUI() {
		super.onFillUI();
		final WorkOrder woRecord = getContext().getWorkOrderManager().getAnyWOByStorageId(_woId);
		setTitle(woRecord.getNumber()+ " Invoice Date");
		// Only creates the holder when none exists, so a holder restored from saved state, or one
		// already edited, is not reset to the stored date on each refresh.
		if(_dataHolder == null) {
			_dataHolder = new DataHolder();
			// A stored date of 0 or less leaves the holder at its default of 0.
			if (woRecord.getInvoiceDate() > 0) {
				_dataHolder.setDate(woRecord.getInvoiceDate());
			}
		}
		_date.setText(DateTools.formatDate(_dataHolder.getDate()));
		_date.setClickable(true);
		// Not focusable, so a tap fires the click listener and opens the dialog instead of a
		// keyboard.
		_date.setFocusable(false);
		_date.setOnClickListener(new SafeClickListener() {
			@Override
			public void handle() {
				// The dialog opens at the holder's current date. The static listener receives the
				// activity as an argument when a date is set.
				showDialog(PersistentDateTimeDialog.createDateDialog(_dataHolder.getDate(), true, new OnDateSetListener()));
			}
		});

		_save.setOnClickListener(new SafeClickListener() {
			@Override
			public void handle() {
				onSave();
			}
		});
	}

	@Override
	public void restoreDataState(BundleReader reader) {
		super.restoreDataState(reader);
		_dataHolder = (DataHolder) reader.getMibetroParcelable("dataHolder");
	}

	@Override
	public void saveDataState(BundleWriter writer) {
		super.saveDataState(writer);
		writer.putMibetroParcelable("dataHolder", _dataHolder);
	}

	public static class DataHolder implements MibetroParcelable {
		/**
		 * Date as a long that DateTools formats. It stays 0 until setDate is called.
		 */
		private long _date;

		public DataHolder() {}

		public long getDate() {
			return _date;
		}

		public void setDate(long date) {
			_date = date;
		}

		/* parcelable stuff */
		@Override
		public void writeToParcel(ParcelWriter writer) {
			writer.writeLong(_date);
		}

		/**
		 * Reads back the single long that writeToParcel wrote.
		 */
		private DataHolder(ParcelReader reader) {
			_date = reader.readLong();
		}
	}

	public static class OnDateSetListener implements PersistentDateTimeDialog.DateSetListener<InvoiceDateActivity> {
		@Override
		public void onDateSet(InvoiceDateActivity activity, long date) {
			// The reload runs onFillUI again. The holder is already set, so the field now shows
			// the newly chosen date.
			activity._dataHolder.setDate(date);
			activity.loadDataAndUpdateUI();
		}
	}
}
