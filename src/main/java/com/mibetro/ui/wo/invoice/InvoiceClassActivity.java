/*
 * Lets the user choose a work order's invoice class from a list that can be searched by keyword.
 * The nested DataSource first loads the work order through WODataSource, then asks static data for
 * invoice classes that match its current pattern. The search button stores the text from the box
 * as that pattern and reloads. A fixed "*None*" header item with server id 0 sits above the
 * results. Picking any item saves its id on the work order, sends an INVOICE_CLASS update message,
 * returns RESULT_OK and closes the screen.
 */
package com.mibetro.ui.wo.invoice;

import android.content.Intent;
import android.widget.Button;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.controls.EditText;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.NonParcelableListDataSource;
import com.mibetro.devbrand.R;
import com.mibetro.staticdata.InvoiceClass;
import com.mibetro.ui.wo.WODataSource;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.update.WOUpdateMessage;

import java.util.List;

public class InvoiceClassActivity extends BaseListActivity<InvoiceClass, InvoiceClassActivity.DataSource> {

    /**
     * Lets a subclass supply another layout. The no-argument constructor uses the invoice class
     * list layout.
     */
    public InvoiceClassActivity(int layoutId) {
		super(layoutId);
	}

	public InvoiceClassActivity() {
		super(R.layout.invoice_class_list);
	}

	@Override
	public DataSource createDataSource(Intent intent) {
		return new DataSource(intent);
	}

	/* search support */
	EditText _searchBox;
	Button _button;

	    
	@Override
	public void createUI() {
		super.createUI();
		
        // Looked up after super.createUI. onFillUI dereferences both views, so they must exist
        // before it runs.
        _searchBox = (EditText)findViewById(R.id.search_box);
        _button = (Button)findViewById(R.id.search_button);
	}

	@Override
	public InvoiceClass getAlwaysHeaderItem() {
		InvoiceClass alwaysHeader = new InvoiceClass();
		// Choosing this item stores 0 as the work order's invoice class id.
		alwaysHeader.setServerId(0);
		alwaysHeader.setDisplayableName("*None*");
		return alwaysHeader;
	}

	@Override
	public void onClick(InvoiceClass item) {
		final WorkOrder wo = getDataSource().getWorkOrder();
		wo.setInvoiceClassId(item.getServerId());
		// The order is saved locally before the update message is sent, and then the caller
		// receives RESULT_OK.
		getContext().getWorkOrderManager().updateWO(wo);
		WOUpdateMessage message = new WOUpdateMessage(wo.getStorageId(), WOUpdateMessage.UpdateField.INVOICE_CLASS);
		getContext().getMessageManager().sendMessage(message);
		setResult(RESULT_OK, new Intent());
		finish();
	}
	
    @Override
	public void onFillUI(final DataSource data) {
		super.onFillUI(data);
		setTitle(data.getWorkOrder().getNumber() + " Invoice Class");
		// Refilling the box from the stored pattern keeps it showing the last searched text after
		// each reload or restore.
		_searchBox.setText(data.getSelectedPattern());
        _button.setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
            	// The pattern changes only when the button is pressed, so typing alone does not
            	// filter the list.
            	data.setSelectedPattern(_searchBox.getStringValue());
                loadDataAndUpdateUI(); 
            }
        });
    }

	public static class DataSource extends NonParcelableListDataSource<InvoiceClass> {
		/**
		 * Starts empty, so the first load passes "" to getInvoiceClassesByKeyword.
		 */
		private String _selectedPattern = "";
		private final WODataSource _woDataSource;
		
		public DataSource(Intent intent) {
			_woDataSource = new WODataSource(intent);
		}

		public String getSelectedPattern() {
			return _selectedPattern;
		}

		public WorkOrder getWorkOrder() {
			return _woDataSource.getWorkOrder();
		}
		
		@Override
		public List<InvoiceClass> loadDataList(boolean forceRefresh, DataSourceLoadingContext context) throws Exception {
			// The work order is loaded first, so getWorkOrder has data when onFillUI builds the
			// title and onClick updates the order.
			_woDataSource.loadData(forceRefresh, context);
			return context.getStaticData().getInvoiceClassesByKeyword(_selectedPattern);
		}

		public void setSelectedPattern(String selectedPattern) {
			_selectedPattern = selectedPattern;
		}

		/* parcelable */
		@Override
		public void writeToParcel(ParcelWriter writer) {
			super.writeToParcel(writer);
			// Written as pattern, then work order source. The private parcel constructor reads
			// them back in the same order.
			writer.writeString(_selectedPattern);
			writer.writeMibetroParcelable(_woDataSource);
		}

		private DataSource(ParcelReader reader) {
			super(reader);
			_selectedPattern = reader.readString();
			_woDataSource = (WODataSource)reader.readMibetroParcelable();
		}
	}
}
