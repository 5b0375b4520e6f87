/*
 * Lists the work orders of one SummaryCategory received in the intent, and opens work-order
 * details on tap. DataSource.loadDataList first sends a work-order list request online when a
 * reload is asked for. It then reads the category's ConfigElement for the sort field, sort order,
 * list-area fields and preview-area fields, and returns the manager's sorted list. fillItemView
 * reads the field arrays saved by that load, so rows can be filled only after loadDataList has
 * run. The title starts as the category caption and gains the record count after each fill.
 */
package com.mibetro.ui.mywork;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mibetro.common.Tools;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.NonParcelableListDataSource;
import com.mibetro.data.SummaryCategory;
import com.mibetro.devbrand.R;
import com.mibetro.staticdata.ConfigElement;
import com.mibetro.staticdata.Priority;
import com.mibetro.ui.wo.WODetailsActivity;
import com.mibetro.wo.Field;
import com.mibetro.wo.WOListMessage;
import com.mibetro.wo.WorkOrder;

import java.util.List;
import java.util.Locale;

public class WOListActivity extends BaseListActivity<WorkOrder, WOListActivity.DataSource> {
    /**
     * The preview is cut to this many characters and then gets the ellipsis. Example: a
     * 130-character preview shows its first 100 characters plus "...", 103 characters in all.
     */
    private static final int MAX_PREVIEW_LENGTH = 100;
    private static final String PREVIEW_ELLIPSIS = "...";
    private static final String PREVIEW_SEPARATOR = " ";

    /**
     * MyWorkActivity.onClick puts the SummaryCategory under this key.
     */
    public static final String INTENT_CATEGORY_ID = "categoryId";

    @Override
    public DataSource createDataSource(Intent intent) {
        // The data source expects the SummaryCategory extra set under INTENT_CATEGORY_ID.
        return new DataSource((SummaryCategory) intent.getSerializableExtra(INTENT_CATEGORY_ID));
    }

    @Override
    public View createItemView(LayoutInflater layoutInflater) {
        return layoutInflater.inflate(R.layout.wo_list_item, null);
    }

    @Override
    public void createUI() {
        super.createUI();
        // The title is set from the caption before any records load. onFillUI later adds the
        // count.
        setTitle(getDataSource().getCategory().getCaption());
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder menuBuilder) {
        super.onCreateOptionsMenu(menuBuilder);
        menuBuilder.addRefreshMenuItem();
    }

    @Override
    public void fillItemView(View view, WorkOrder wo) {
        TextView lineOne = (TextView) view.findViewById(R.id.wo_list_item_first);
        TextView lineTwo = (TextView) view.findViewById(R.id.wo_list_item_second);
        TextView lineThree = (TextView) view.findViewById(R.id.wo_list_item_third);
        TextView lineFour = (TextView) view.findViewById(R.id.wo_list_item_fourth);

        Field[] listAreaFields = getDataSource().getDisplayFieldIds();
        Field[] previewAreaFields = getDataSource().getPreviewFieldIds();

        // High-priority orders get red first and second lines, and all others get black, so every
        // row has both colours set.
        if (wo.getPriorityId() == Priority.HIGH_PRIORITY) {
            lineOne.setTextColor(Color.RED);
            lineTwo.setTextColor(Color.RED);
        } else {
            lineOne.setTextColor(Color.BLACK);
            lineTwo.setTextColor(Color.BLACK);
        }

        // The first up to three list-area fields go to lines one to three in order, and any
        // further fields are not shown. A line is shown only when its value is non-empty. Example:
        // with two fields and an empty second value, only line one is visible.
        TextView[] lines = new TextView[]{lineOne, lineTwo, lineThree};

        for (TextView line : lines) {
            line.setVisibility(View.GONE);
        }
        for (int index = 0; index < Math.min(lines.length, listAreaFields.length); index++) {
            String value = formatValue(wo, listAreaFields[index]);
            if (!Tools.isEmpty(value)) {
                lines[index].setText(value);
                lines[index].setVisibility(View.VISIBLE);
            }
        }

        // Preview values are joined with single spaces. The separator is added even when a value
        // is empty.
        if (previewAreaFields.length > 0) {
            StringBuilder sb = new StringBuilder();
            boolean isFirst = true;
            for (Field previewAreaField : previewAreaFields) {
                if (!isFirst) {
                    sb.append(PREVIEW_SEPARATOR);
                } else {
                    isFirst = false;
                }
                sb.append(formatValue(wo, previewAreaField));
            }
            if (sb.length() > MAX_PREVIEW_LENGTH) {
                lineFour.setText(sb.substring(0, MAX_PREVIEW_LENGTH) + PREVIEW_ELLIPSIS);
            } else {
                lineFour.setText(sb);
            }
        }
    }

    @Override
    public void onClick(WorkOrder wo) {
        Intent intent = new Intent(this, WODetailsActivity.class);
        intent.putExtra("storageWoId", wo.getStorageId());
        startActivity(intent);
    }

    private String formatValue(WorkOrder wo, Field field) {
        return getContext().getWorkOrderManager().formatFieldValue(wo, field);
    }


    @Override
    public void onFillUI(DataSource dataSource) {
        super.onFillUI(dataSource);
        // Locale.US keeps the count in ASCII digits, giving for example "<caption> (12)" for
        // twelve records.
        setTitle(String.format(Locale.US, "%s (%d)", dataSource.getCategory().getCaption(), dataSource.getRecords().size()));
    }

    public static class DataSource extends NonParcelableListDataSource<WorkOrder> {
        /**
         * Written to the parcel after the superclass state, and read back in that same order by
         * the ParcelReader constructor.
         */
        private final SummaryCategory _category;
        private Field[] _displayFieldIds;
        private Field[] _previewFieldIds;

        public DataSource(ParcelReader stream) {
            super(stream);
            // Must be read after super(stream) to match the order used in writeToParcel.
            _category = (SummaryCategory) stream.readSerializable();
        }

        public DataSource(SummaryCategory category) {
            _category = category;
        }

        public SummaryCategory getCategory() {
            return _category;
        }

        @Override
        public List<WorkOrder> loadDataList(boolean reload, DataSourceLoadingContext context) throws Exception {
            if (reload) {
                // A reload requests a fresh work-order list online before the local list is read.
                context.sendMessageOnline(new WOListMessage());
            }

            // The configuration is looked up by the category's type. The display and preview
            // arrays saved here are what fillItemView reads for every row.
            ConfigElement configItem = context.getStaticData().getConfigElement(_category.getType());
            Field sortField = configItem.getSortField();
            _displayFieldIds = configItem.getListAreaFields();
            _previewFieldIds = configItem.getPreviewAreaFields();
            int sortOrder = configItem.getSortOrder();
            return context.getWorkOrderManager().getWOList(_category, sortField, sortOrder);
        }

        @Override
        public void writeToParcel(ParcelWriter stream) {
            super.writeToParcel(stream);
            stream.writeSerializable(_category);
        }

        public Field[] getDisplayFieldIds() {
            return _displayFieldIds;
        }

        public Field[] getPreviewFieldIds() {
            return _previewFieldIds;
        }
    }

}
