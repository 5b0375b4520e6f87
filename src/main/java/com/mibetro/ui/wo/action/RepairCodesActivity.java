/*
 * Repair-code picker that walks a tree: each instance lists the codes whose parent is the id from
 * its intent, with 0 meaning root categories. Tapping a code with children opens a nested instance
 * for result; tapping a leaf returns its server id and finishes. When a nested instance returns
 * OK, this one passes the same id on as its own result and finishes. The chosen leaf id thus
 * travels back through every level to the first caller.
 */
package com.mibetro.ui.wo.action;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.NonParcelableListDataSource;
import com.mibetro.staticdata.RepairCode;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.ui.RequestCodes;

import java.util.List;

public class RepairCodesActivity extends BaseListActivity<RepairCode, RepairCodesActivity.DataSource> {
    /**
     * Parent id 0 lists root categories; it is also the default when the intent has no parent id
     * extra.
     */
    public static final int ROOT_CATEGORIES_PARENT_ID = 0;
    /**
     * One key serves two roles: the parent id an instance should list, and the chosen leaf id in a
     * result.
     */
    public static final String INTENT_REPAIR_CODE_PARENT_ID = "repairParentId";

    /**
     * Request code for nested instances of this same picker.
     */
    private static final int REPAIR_CODES = RequestCodes.REPAIR_CODES_REPAIR_CODES;

    @Override
    public void createUI() {
        super.createUI();

        // Title says categories at the root level and codes at deeper levels.
        TerminologyValues terminology = getDataSource().getRepairParentId() == ROOT_CATEGORIES_PARENT_ID ?
                TerminologyValues.REPAIR_CATEGORIES :
                TerminologyValues.REPAIR_CODES;
        setTitle(new TerminologyString(terminology).toString());
    }

    @Override
    public void onOkResult(int requestCode, Intent intent) {
        super.onOkResult(requestCode, intent);
        if (requestCode == REPAIR_CODES) {
            // Passes a nested pick straight up: for root, then category 5, then leaf 12, the leaf
            // level returns 12, the category level forwards 12, and the root forwards 12 to the
            // caller.
            final int repairParentId = intent.getIntExtra(RepairCodesActivity.INTENT_REPAIR_CODE_PARENT_ID, 0);

            Intent resultIntent = new Intent();
            resultIntent.putExtra(INTENT_REPAIR_CODE_PARENT_ID, repairParentId);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    public DataSource createDataSource(Intent intent) {
        final int repairParentId = intent.getIntExtra(INTENT_REPAIR_CODE_PARENT_ID, 0);
        return new DataSource(repairParentId);
    }

    @Override
    public void fillItemView(View view, RepairCode repairCode) {
        final DefaultFieldLayout field = (DefaultFieldLayout) view;
        field.setLabelAndSmallValueWeights();
        field.setLabel(repairCode.getDisplayableName());
        field.setValue("");
        field.setGravity(Gravity.RIGHT);
        // The arrow shows only on codes that open a further level.
        field.setArrow(getContext().getStaticData().repairCodeHasChildren(repairCode));
    }

    @Override
    public void onClick(RepairCode repairCode) {
        if (getContext().getStaticData().repairCodeHasChildren(repairCode)) {
            Intent intent = new Intent(this, RepairCodesActivity.class);
            intent.putExtra(INTENT_REPAIR_CODE_PARENT_ID, repairCode.getServerId());
            startActivityForResult(intent, REPAIR_CODES);
        } else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(INTENT_REPAIR_CODE_PARENT_ID, repairCode.getServerId());
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * List source keyed by the parent id whose child codes it lists.
     */
    public static class DataSource extends NonParcelableListDataSource<RepairCode> {
        private final int _repairParentId;

        public int getRepairParentId() {
            return _repairParentId;
        }

        public DataSource(int repairParentId) {
            _repairParentId = repairParentId;
        }

        @Override
        public List<RepairCode> loadDataList(boolean reload, DataSourceLoadingContext context) throws Exception {
            // Child codes come from static data, loaded on the reload path like any list.
            return context.getStaticData().getRepairCodesByParentId(_repairParentId);
        }

        @Override
        public void writeToParcel(ParcelWriter dest) {
            super.writeToParcel(dest);

            // Parent id goes after the base class's data; the parcel constructor reads it in the
            // same order.
            dest.writeInt(_repairParentId);
        }

        private DataSource(ParcelReader src) {
            super(src);
            _repairParentId = src.readInt();
        }
    }
}
