/*
 * Lays out a work order printout on the shared print screen. It shows the company header and the
 * main work order fields, followed by custom fields drawn from a details-area list. After those
 * come each work order item and then the closing work and equipment fields. Site custom fields
 * appear right after the location, and work order custom fields after the items. Empty values are
 * skipped by the inherited helpers, so absent data leaves no row.
 */
package com.mibetro.ui.wo.signature;

import com.mibetro.staticdata.SiteCustomFieldMetaData;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.WOCustomFieldMetaData;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.ui.wo.UIField;
import com.mibetro.wo.Field;
import com.mibetro.wo.WOItem;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.WorkOrderManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WOPrintActivity extends AbstractPrintActivity {
    @Override
    public void buildPrintOut(WorkOrder workOrder) {
        WorkOrderManager woManager = getContext().getWorkOrderManager();
        setTitle(new TerminologyString("%s Printout", TerminologyValues.WORK_ORDER).toString());
        buildHeader();
        drawKeyValueTextByFieldId(Field.NUMBER);
        drawKeyValueTextByFieldId(Field.CUSTOMER);
        drawKeyValueTextByFieldId(Field.CONTACT);
        // The contact number row appears only when the work order allows calling the contact.
        if (canCallContact()) {
            drawKeyValueTextByFieldId(Field.CONTACT_NUMBER);
        }
        drawKeyValueTextByFieldId(Field.SITE);
        drawKeyValueTextByFieldId(Field.LOCATION);

        // One details-area list feeds both custom field lists; each entry's first letter picks
        // which list it joins.
        String[] detailsAreaFields = getFieldIds();
        List<UIField> woCustomFields = getWOCustomFields(detailsAreaFields, workOrder);
        List<UIField> siteCustomFields = getSiteCustomFields(detailsAreaFields, workOrder);
        for(UIField uiField: siteCustomFields) {
            drawKeyValueTextByCustomFieldId(uiField);
        }
        drawSpacer();

        drawKeyValueTextByFieldId(Field.PRIMARY_ASSIGNEE);
        drawKeyValueTextByFieldId(Field.SECONDARY_ASSIGNEE);
        drawKeyValueTextByFieldId(Field.APPOINTMENT_TYPE);
        drawKeyValueTextByFieldId(Field.SCHEDULE_DATE);
        drawSpacer();

        List<WOItem> items = woManager.getWoItems(workOrder);
        // Each item gets three rows (category, service, description). A small spacer goes between
        // items but not before the first.
        for (int i = 0; i < items.size(); ++i) {
            WOItem woItem = items.get(i);
            if (i != 0) {
                drawSmallSpacer();
            }
            drawKeyValueText(new TerminologyString("%s:", TerminologyValues.CATEGORY).toString(), woItem.getAssetName());
            drawKeyValueText(new TerminologyString("%s:", TerminologyValues.SERVICE).toString(), woItem.getTaskName());
            drawKeyValueText("Description:", woItem.getComment());
        }

        // The closing spacer is added only when items exist, so an empty item list leaves no extra
        // gap.
        if (!items.isEmpty()) {
            drawSpacer();
        }

        for (int i = 0; i < woCustomFields.size(); ++i) {
            UIField uiField = woCustomFields.get(i);
            drawKeyValueTextByCustomFieldId(uiField);
        }

        if (!woCustomFields.isEmpty()) {
            drawSpacer();
        }
        // we don't print ETA or ETC
        drawKeyValueTextByFieldId(Field.WORK_DONE);

        drawKeyValueTextByFieldId(Field.EQUIPMENT);
    }

    public boolean canCallContact() {
        return getDataSource().getWorkOrder().canCallContact();
    }

    public String[] getFieldIds() {
        return getContext().getStaticData().getDetailsArea(8);
    }

    public String getPrintoutObjectName() {
        return TerminologyString.format(TerminologyValues.WORK_ORDER);
    }

    /**
     * Picks entries starting with 's' and parses the rest as the numeric key into the site custom
     * field metadata. For example, "s12" looks up site field 12. Entries with any other first
     * letter are ignored here.
     */
    public List<UIField> getSiteCustomFields(String[] detailsAreaFields, WorkOrder wo) {
        Map<Integer, SiteCustomFieldMetaData> customFields = getContext().getStaticData().getSiteCustomFieldMetaData();
        List<UIField> customFieldDescriptors = new ArrayList<>();
        for (String fieldId : detailsAreaFields) {
            if (fieldId.charAt(0) == 's') {
                int cfId = Integer.parseInt(fieldId.substring(1));
                customFieldDescriptors.add(UIField.fromCustomField(customFields.get(cfId)));
            }
        }
        return customFieldDescriptors;
    }

    /**
     * Same scheme as the site list but for entries starting with 'w'. For example, "w7" resolves
     * to work order custom field 7.
     */
    public List<UIField> getWOCustomFields(String[] detailsAreaFields, WorkOrder wo) {
        Map<Integer, WOCustomFieldMetaData> customFields = getContext().getStaticData().getWOCustomFieldMetaData();
        List<UIField> customFieldDescriptors = new ArrayList<>();
        for (String fieldId : detailsAreaFields) {
            if (fieldId.charAt(0) == 'w') {
                int cfId = Integer.parseInt(fieldId.substring(1));
                customFieldDescriptors.add(UIField.fromCustomField(customFields.get(cfId)));
            }
        }
        return customFieldDescriptors;
    }
}
