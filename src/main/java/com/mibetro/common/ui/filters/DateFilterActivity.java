/*
 * Screen for editing a DateDataHolder for one DateFilterType; both arrive in the starting intent.
 * The user picks an interval from a list that depends on the filter type. For intervals whose
 * hasDate is true, the user also picks a date in a date dialog. Every change reloads the UI
 * through onFillUI, which hides the date row for intervals without a date. Save returns the holder
 * under INTENT_DATE_HOLDER, and the dialog listeners are static classes that receive the activity
 * as a parameter.
 */
package com.mibetro.common.ui.filters;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityWithEmptyDataSource;
import com.mibetro.common.ui.dialogs.PersistentDateTimeDialog;
import com.mibetro.common.ui.dialogs.PersistentPickListDialog;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.devbrand.R;

import java.util.List;

public class DateFilterActivity extends ActivityWithEmptyDataSource {

    private DefaultFieldLayout _dateField;
    private DateDataHolder _dateHolder;
    private DateFilterType _dateFilterType;
    private DefaultFieldLayout _dateTypeField;

    public static final String INTENT_DATE_FILTER_TYPE = "dateFilterType";
    public static final String INTENT_DATE_HOLDER = "dateHolder";

    public static class OnDateSetListener implements
            PersistentDateTimeDialog.DateSetListener<DateFilterActivity> {
        /**
         * The time goes through setDate, which keeps only its date part.
         */
        public void onDateSet(DateFilterActivity dlg, long time) {
            dlg._dateHolder.setDate(time);
            dlg.loadDataAndUpdateUI();
        }
    }

    public static class OnChooseDateIntervalListener implements
            PersistentPickListDialog.OnItemClickListener<DateFilterActivity, DateIntervalType> {
        /**
         * Choosing any interval resets the date to today, so a date picked for an earlier interval
         * is discarded.
         */
        public void onClick(DateFilterActivity dlg, DateIntervalType item) {
            dlg._dateHolder.setIntervalDateType(item);
            dlg._dateHolder.setDate(DateTools.getToday());
            dlg.loadDataAndUpdateUI();
        }
    }

    private void showTypePickList() {
        // OVERDUE is offered only when the filter type is DATE_DUE.
        List<DateIntervalType> dates = DateIntervalType.values(_dateFilterType);
        showDialog(PersistentPickListDialog.createEnumDialog("Choose date interval", dates,
                new OnChooseDateIntervalListener()));
    }

    @Override
    public void createUI() {
        setContentView(R.layout.date_filter);

        _dateTypeField = (DefaultFieldLayout) findViewById(R.id.date_filter_type);
        _dateTypeField.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override
            public void handle() {
                showTypePickList();
            }
        });

        _dateField = (DefaultFieldLayout) findViewById(R.id.date_filter_date);
        _dateField.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override
            public void handle() {
                // Opens on the holder's current date; the chosen value arrives in
                // OnDateSetListener.
                showDialog(PersistentDateTimeDialog.createDateDialog(
                        _dateHolder.getDate(), true, new OnDateSetListener()));
            }
        });

        Button saveBtn = (Button) findViewById(R.id.date_filter_save_btn);
        saveBtn.setOnClickListener(new SafeClickListener() {
            public void handle() {
                // There is no text field to flush here, since every change is already in the
                // holder.
                finishWithOK(IntentHelper.createWithExtra(INTENT_DATE_HOLDER, _dateHolder));
            }
        });
    }

    @Override
    public void init(Intent input) {
        super.init(input);

        _dateHolder = (DateDataHolder) IntentHelper.getParcelableExtra(input, INTENT_DATE_HOLDER);
        // The intent must carry this extra, because getLabel is called on it on the next line.
        _dateFilterType = (DateFilterType) input.getSerializableExtra(INTENT_DATE_FILTER_TYPE);
        setTitle(_dateFilterType.getLabel());
    }

    @Override
    public void onFillUI() {
        super.onFillUI();

        _dateTypeField.setValue(_dateHolder.getDateIntervalType().getDisplayableName());
        _dateField.setValue(DateTools.formatDate(_dateHolder.getDate()));
        // ALL, OVERDUE, TODAY and THIS_WEEK carry no date, so the row is GONE for them; BEFORE,
        // AFTER and ON show it.
        int visibility = _dateHolder.getDateIntervalType().hasDate() ? View.VISIBLE : View.GONE;
        _dateField.setVisibility(visibility);
    }

    @Override
    public void restoreDataState(BundleReader savedInstanceState) {
        super.restoreDataState(savedInstanceState);
        // Uses the same key that saveDataState writes, so a recreated activity gets back the
        // edited holder.
        _dateHolder = (DateDataHolder) savedInstanceState.getMibetroParcelable("dataHolder");
    }

    @Override
    public void saveDataState(BundleWriter outState) {
        super.saveDataState(outState);
        outState.putMibetroParcelable("dataHolder", _dateHolder);
    }
}
