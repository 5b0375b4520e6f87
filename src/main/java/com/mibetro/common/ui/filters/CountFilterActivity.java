/*
 * Edits a CountDataHolder on its own screen. The holder arrives as a parcelable extra under
 * INTENT_COUNT_HOLDER and is shown as an interval choice plus a numeric count. It goes back in the
 * result under the same key when Save is tapped. The typed count is copied into the holder only by
 * fillDataHolder. That call runs before the interval pick list opens, before state is saved and
 * before the result is returned, so typed digits survive the reload after a pick and a recreation
 * of the activity.
 */
package com.mibetro.common.ui.filters;

import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;

import com.mibetro.common.Tools;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.ui.controls.DefaultEditFieldLayout;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.NewLineAwareLengthInputFilter;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityWithEmptyDataSource;
import com.mibetro.common.ui.dialogs.PersistentPickListDialog;
import com.mibetro.devbrand.R;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;

public class CountFilterActivity extends ActivityWithEmptyDataSource {

    private DefaultEditFieldLayout _countField;
    private CountDataHolder _countHolder;
    private DefaultFieldLayout _countIntervalField;

    /**
     * Key used for the incoming extra, the result extra and the saved instance state.
     */
    public static final String INTENT_COUNT_HOLDER = "dataHolder";

    /**
     * Gets the activity as the dlg argument instead of holding a reference to it. Storing the
     * interval and then calling loadDataAndUpdateUI refills both fields from the holder, which is
     * why the typed count must already be in the holder.
     */
    public static class OnChooseCountIntervalListener implements
            PersistentPickListDialog.OnItemClickListener<CountFilterActivity, CountIntervalType> {
        public void onClick(CountFilterActivity dlg, CountIntervalType item) {
            dlg._countHolder.setCountIntervalType(item);
            dlg.loadDataAndUpdateUI();
        }
    }

    /**
     * Copies the text field into the holder: an empty field gives 0, and any other text goes
     * through Integer.parseInt. Does nothing while there is no holder.
     */
    private void fillDataHolder() {
        if (_countHolder == null) {
            return;
        }
        int count;
        if(Tools.isEmpty(_countField.getValue())){
            count = 0;
        }else{
            count = Integer.parseInt(_countField.getValue());
        }
        _countHolder.setCount(count);
    }

    private void showIntervalPickList() {
        showDialog(PersistentPickListDialog.createEnumDialog("Choose count interval",
                CountIntervalType.values(), new OnChooseCountIntervalListener()));
    }

    @Override
    public void createUI() {
        setContentView(R.layout.count_filter);
        setTitle(new TerminologyString("%s count", TerminologyValues.WORK_ORDERS).toString());

        _countIntervalField = (DefaultFieldLayout) findViewById(R.id.count_filter_interval);
        _countIntervalField.setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
                // Store the typed count first, since choosing an interval refills the count field
                // from the holder.
                fillDataHolder();
                showIntervalPickList();
            }
        });

        _countField = (DefaultEditFieldLayout) findViewById(R.id.count_filter_count);
        _countField.setLabel(new TerminologyString(TerminologyValues.WORK_ORDERS).toString());
        // Nine digits reach at most 999,999,999, which is below Integer.MAX_VALUE, so parseInt in
        // fillDataHolder stays in range for digit-only input.
        _countField.getValueView().setFilters(new InputFilter[] {new NewLineAwareLengthInputFilter(9)});
        _countField.getValueView().setInputType(InputType.TYPE_CLASS_NUMBER);
        _countField.getValueView().setSelectAllOnFocus(true);

        Button saveBtn = (Button) findViewById(R.id.count_filter_save_btn);
        saveBtn.setOnClickListener(new SafeClickListener() {
            public void handle() {
                // Without this step the result would carry the count loaded at start rather than
                // the one typed.
                fillDataHolder();
                finishWithOK(IntentHelper.createWithExtra(INTENT_COUNT_HOLDER, _countHolder));
            }
        });
    }

    @Override
    public void init(Intent input) {
        super.init(input);

        // onFillUI dereferences the holder, so the caller must put one under INTENT_COUNT_HOLDER.
        _countHolder = (CountDataHolder) IntentHelper.getParcelableExtra(input, INTENT_COUNT_HOLDER);
    }

    @Override
    public void onFillUI() {
        super.onFillUI();

        _countIntervalField.setValue(_countHolder.getCountIntervalType().getDisplayableName());
        _countField.setValue(String.valueOf(_countHolder.getCount()));
    }

    @Override
    public void restoreDataState(BundleReader savedInstanceState) {
        super.restoreDataState(savedInstanceState);

        // Reads the holder that saveDataState wrote under the same key.
        _countHolder = (CountDataHolder) savedInstanceState.getMibetroParcelable(INTENT_COUNT_HOLDER);
    }

    @Override
    public void saveDataState(BundleWriter outState) {
        super.saveDataState(outState);

        // Flush the current text first so the saved holder includes a count that was typed but not
        // yet stored.
        fillDataHolder();
        outState.putMibetroParcelable(INTENT_COUNT_HOLDER, _countHolder);
    }
}
