/*
 * Lets the user set a work order's discount as either a fixed amount or a percentage and writes it
 * back to the work order. The edited values live in a DataHolder. onFillUI seeds it from the work
 * order only when no holder was restored, so a restored edit wins over the stored values.
 * saveDataState copies the widgets into the holder before parceling it, and restoreDataState reads
 * it back. Saving validates the amount, normalises it to two decimals, stores it, recalculates
 * invoice totals, broadcasts a DISCOUNT update and finishes with OK.
 */
package com.mibetro.ui.wo.invoice;

import android.content.Intent;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mibetro.common.Tools;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.controls.DefaultEditFieldLayout;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.ActivityWithEmptyDataSource;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.inputfilters.DecimalInputFilter;
import com.mibetro.common.utils.tools.Validation;
import com.mibetro.devbrand.R;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.update.WOUpdateMessage;

import java.math.BigDecimal;

public class InvoiceDiscountActivity extends ActivityWithEmptyDataSource{

    private DefaultEditFieldLayout discountAmount;
    private Button saveBtn;
    private RadioButton amount;
    private RadioButton percent;

    /**
     * Pending edit state. It stays null until onFillUI creates it or restoreDataState supplies it,
     * and fillDataHolder does nothing while it is null.
     */
    private DataHolder _dataHolder;
    /**
     * Key of the work order, read from the "storageWoId" extra in init. onFillUI and onSave each
     * re-fetch the work order by this key rather than holding one.
     */
    private StorageId _woStorageId;

    @Override
    public void createUI(){
        setContentView(R.layout.invoice_discount);
        discountAmount = (DefaultEditFieldLayout) findViewById(R.id.discount_amount);
        // Selecting all on focus means the first keystroke replaces the shown amount instead of
        // appending to it.
        discountAmount.getValueView().setSelectAllOnFocus(true);
        saveBtn = (Button) findViewById(R.id.discount_save);
        amount = (RadioButton) findViewById(R.id.radio_amount);
        percent = (RadioButton) findViewById(R.id.radio_percent);
        ((RadioGroup) findViewById(R.id.discount_type_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The old text is cleared before the filter is swapped, so a value typed for one
                // discount type is not kept under the other. The amount type gets
                // DecimalInputFilter(9, 2) and the percent type gets DecimalInputFilter(3, 2).
                discountAmount.setValue("");
                if(amount.isChecked()){
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new DecimalInputFilter(9, 2);
                    discountAmount.getValueView().setFilters(filterArray);
                }else{
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new DecimalInputFilter(3, 2);
                    discountAmount.getValueView().setFilters(filterArray);
                }
            }
        });
    }

    @Override
    public void init(Intent intent){
        super.init(intent);
        _woStorageId = (StorageId) getIntent().getSerializableExtra("storageWoId");
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder menuBuilder){
        super.onCreateOptionsMenu(menuBuilder);
        // The Save menu item and the save button both end in onSave, so the two paths behave the
        // same.
        menuBuilder.addSaveMenuItem(new ActivityAction<InvoiceDiscountActivity>(){
            @Override
            public void onAction(InvoiceDiscountActivity activity){
                activity.onSave();
            }
        });
    }

    @Override
    public void onFillUI(){
        super.onFillUI();
        // The work order is looked up on every fill and is assumed to exist for this key.
        WorkOrder wo = getContext().getWorkOrderManager().getAnyWOByStorageId(_woStorageId);
        if(_dataHolder == null){
            _dataHolder = new DataHolder();
            //initial values from the work order
            _dataHolder.setAmount(wo.getDiscountAmount().toString());
            // The boolean is true for a percent discount and false for an amount, as the radio
            // buttons below and fillDataHolder both read it.
            _dataHolder.setDiscountType(wo.getDiscountType());
        }
        setTitle(wo.getNumber() + " Discount");
        // Calling setChecked on a grouped RadioButton fires the group's OnCheckedChangeListener,
        // which clears the field and installs the matching input filter.
        amount.setChecked(!_dataHolder.isDiscountType());
        percent.setChecked(_dataHolder.isDiscountType());
        // This must come after the setChecked calls above, because the listener they trigger
        // clears the field and would otherwise wipe the value just set.
        discountAmount.setValue(_dataHolder.getAmount());
        // The listener is set again on every fill; it calls the same onSave as the menu item.
        saveBtn.setOnClickListener(new SafeClickListener(){
            @Override
            public void handle(){
                onSave();
            }
        });
    }

    @Override
    public void restoreDataState(BundleReader inState){
        super.restoreDataState(inState);
        // If a holder comes back here, the next onFillUI keeps it and skips the work order's
        // stored values.
        _dataHolder = (DataHolder) inState.getMibetroParcelable("dataHolder");
    }

    @Override
    public void saveDataState(BundleWriter outState){
        super.saveDataState(outState);
        // Unsaved widget edits are copied into the holder first, so a recreated activity shows
        // what the user had typed.
        fillDataHolder();
        outState.putMibetroParcelable("dataHolder", _dataHolder);
    }

    /**
     * Copies the radio choice and the raw field text into the holder. It is a no-op while the
     * holder is still null, for example when state is saved before the first onFillUI.
     */
    private void fillDataHolder(){
        if(_dataHolder == null){
            return;
        }
        _dataHolder.setDiscountType(percent.isChecked());
        _dataHolder.setAmount(discountAmount.getValue());
    }

    private void onSave(){
        fillDataHolder();
        String error = validate();
        // validate returns null when the input is acceptable, or otherwise a message to show.
        if(!Tools.isEmpty(error)){
            showValidationError(error);
        }else{
            WorkOrder workOrder = getContext().getWorkOrderManager().getAnyWOByStorageId(_woStorageId);
            workOrder.setDiscountType(_dataHolder.isDiscountType());
            // The text is normalised to scale 2 before parsing. new BigDecimal(String) throws
            // NumberFormatException if the result is not a decimal literal.
            String discountAmount = Validation.normalizeDecimalValue(_dataHolder.getAmount(), 2);
            workOrder.setDiscountAmount(new BigDecimal(discountAmount));
            // The steps run in order: the discount is stored, totals are recomputed for the
            // updated work order, and only then is the DISCOUNT message sent so receivers see the
            // new totals.
            getContext().getWorkOrderManager().updateWO(workOrder);
            getContext().getInvoiceManager().updateTotals(workOrder);
            WOUpdateMessage message = new WOUpdateMessage(workOrder.getStorageId(), WOUpdateMessage.UpdateField.DISCOUNT);
            getContext().getMessageManager().sendMessage(message);
            finishWithOK();
        }
    }

    /**
     * Only emptiness is checked here; the shape of the number is limited by the input filter set
     * when the discount type changes.
     */
    private String validate(){
        if(Tools.isEmpty(_dataHolder._amount)){
            return "Amount should not be empty";
        }
        return null;
    }

    /**
     * Parcelable snapshot of the two edited values. The amount is kept as raw text so partly typed
     * input survives recreation.
     */
    public static class DataHolder implements MibetroParcelable{

        private boolean _discountType;
        private String  _amount;

        public String getAmount(){
            return _amount;
        }

        public boolean isDiscountType(){
            return _discountType;
        }

        public void setAmount(String amount){
            _amount = amount;
        }

        public void setDiscountType(boolean discountType){
            _discountType = discountType;
        }

        /**
         * Writes the boolean first and then the string; the ParcelReader constructor must read
         * them back in this order.
         */
        @Override
        public void writeToParcel(ParcelWriter out){
            out.writeBool(_discountType);
            out.writeString(_amount);
        }

        /**
         * Reads the fields in the order writeToParcel wrote them.
         */
        private DataHolder(ParcelReader in){
            _discountType = in.readBool();
            _amount = in.readString();
        }

        public DataHolder(){
        }
    }
}
