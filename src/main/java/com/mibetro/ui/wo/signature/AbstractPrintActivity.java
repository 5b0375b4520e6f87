/*
 * Builds an on-screen printout of a work order as a vertical stack of text rows, turns it into a
 * bitmap and hands that to a signing screen. Subclasses fill the printout in buildPrintOut, which
 * onFillUI calls after clearing the container. They use the draw helpers, each of which appends
 * one row or spacer in call order. Pressing the OK button captures the container as an image and
 * may warn that it will be cropped. It then opens SignPrintoutActivity with an upload delegate. An
 * OK result from that screen closes this activity.
 */
package com.mibetro.ui.wo.signature;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.messages.chunks.UploadMessageWithChunks;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.activities.signature.SignPrintoutActivity;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityWithDataSource;
import com.mibetro.common.utils.tools.ImageTools;
import com.mibetro.devbrand.R;
import com.mibetro.staticdata.WorkFlowSettings;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.ui.wo.UIField;
import com.mibetro.ui.wo.WODataSource;
import com.mibetro.wo.Field;
import com.mibetro.wo.WODocumentUploadMessage;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.WorkOrderManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class AbstractPrintActivity extends ActivityWithDataSource<WODataSource> {
    /**
     * Receives every row the draw helpers create. It is set in createUI, so no helper may run
     * before the layout exists.
     */
    private LinearLayout printoutContainer;

    @Override
    public WODataSource createDataSource(Intent extras) {
        return new WODataSource(extras);
    }
    /**
     * Used both in the cropping warning and as the printout name in the signature upload's file
     * name.
     */
    public abstract String getPrintoutObjectName();

    /**
     * A chance for implementing classes to create print out
     * @param workOrder The Work Order bean.
     */
    public abstract void buildPrintOut(WorkOrder workOrder);

    /**
     * Writes up to three address lines and then a spacer; nothing is drawn when the workflow
     * settings are null. The third line merges city, state and zip. For example, city
     * "Springfield", state "CA" and zip "90210" give "Springfield, CA 90210". With an empty state
     * they give "Springfield, 90210". A lone city gives "Springfield".
     */
    public final void buildHeader() {
        WorkFlowSettings workflowSettings = getContext().getStaticData().getWorkFlowSettings();
        if (null != workflowSettings) {
            drawLeftAlignedBoldText(workflowSettings.getCompanyName());
            drawLeftAlignedText(workflowSettings.getCompanyStreet());
            // The state is the starting text; zip is appended after it and city is inserted in
            // front, so the separators depend on what is already present.
            StringBuilder cityStateZip = new StringBuilder(workflowSettings.getCompanyState());
            String zip = workflowSettings.getCompanyZip();
            if (null != zip && zip.length() > 0) {
                if (cityStateZip.length() > 0) {
                    cityStateZip.append(' ');
                }
                cityStateZip.append(zip);
            }
            String city = workflowSettings.getCompanyCity();
            if (null != city && city.length() > 0) {
                if (cityStateZip.length() > 0) {
                    cityStateZip.insert(0, ", ");
                }
                cityStateZip.insert(0, city);
            }
            // The merged line is skipped entirely when state, zip and city are all empty, rather
            // than drawing a blank row.
            if (cityStateZip.length() > 0) {
                drawLeftAlignedText(cityStateZip.toString());
            }
            drawSpacer();
        }
    }

    @Override
    public void createUI() {
        setContentView(R.layout.drawing);
        printoutContainer = (LinearLayout)findViewById(R.id.wo_printout_drawing_container);
        Button okBtn = (Button)findViewById(R.id.wo_printout_btn);
        okBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
                onAccept();
            }
        });
    }

    @Override
    public void onFillUI(WODataSource dataSource) {
        super.onFillUI(dataSource);
        // Clearing first keeps a repeated fill from stacking a second copy of the printout under
        // the first.
        printoutContainer.removeAllViews();
        buildPrintOut(dataSource.getWorkOrder());
    }

    public final void drawKeyValueText(String key, String value) {
        drawKeyValueText(key, value, true);
    }

    /**
     * Lets the field load its label and value from the current work order before reading them. A
     * field with an empty value produces no row, and the label gets a trailing colon.
     */
    public final void drawKeyValueTextByCustomFieldId(UIField uiField) {
        uiField.fillValues(getContext(), getDataSource().getWorkOrder());
        final String value = uiField.getValue();
        if (!Tools.isEmpty(value)) {
            drawKeyValueText(uiField.getLabel() + ':', value);
        }
    }

    /**
     * The value is formatted by the work order manager. The label is looked up only when that
     * value is non-empty, so blank fields leave no row at all.
     */
    public final void drawKeyValueTextByFieldId(Field field) {
        WorkOrderManager woManager = getContext().getWorkOrderManager();
        WorkOrder wo = getDataSource().getWorkOrder();
        String val = woManager.formatFieldValue(wo, field);
        if (!Tools.isEmpty(val)) {
            String label = woManager.getSimpleFieldDescription(field, wo);
            drawKeyValueText(label + ':', val);
        }
    }

    /**
     * Draws print control with label and hidden value (as bold line)
     * to the UI. Usage: to build PrintOut header up line by line
     * @param lineText Line to bold left aligned.
     */
    public final void drawLeftAlignedBoldText(String lineText) {
        LabelValuePrintContainer container = new LabelValuePrintContainer(this);
        container.setBoldLabelOnly(lineText);
        printoutContainer.addView(container);
    }

    /**
     * Draws print control with label and hidden value (as regular line)
     * to the UI. Usage: to build PrintOut header up line by line
     * @param lineText Line to draw left aligned.
     */
    public final void drawLeftAlignedText(String lineText) {
        LabelValuePrintContainer container = new LabelValuePrintContainer(this);
        container.setRegularLabelOnly(lineText);
        printoutContainer.addView(container);
    }

    /**
     * A print row: a label with an optional value placed to the right of it.
     */
    public static class LabelValuePrintContainer extends RelativeLayout {
        /**
         * Fixed view id that the value view's RIGHT_OF rule points to, placing the value beside
         * the label in each row.
         */
        private static final int LABEL_ID = 42;
        private final TextView _labelView;
        private final TextView _valueView;

        public LabelValuePrintContainer(Context context) {
            super(context);
            setPadding(5,0,5,0);
            _labelView = new TextView(context);
            _labelView.setId(LABEL_ID);
            TextViewCompat.setTextAppearance(_labelView, R.style.TextAppearance_AppCompat_Medium_Primary);
            _labelView.setTextColor(Color.BLACK);
            RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            addView(_labelView, labelLayoutParams);
            _valueView = new TextView(context);
            TextViewCompat.setTextAppearance(_valueView, R.style.TextAppearance_AppCompat_Medium_Primary);
            _valueView.setTextColor(Color.BLACK);
            _valueView.setPadding(5,0,0,0);
            RelativeLayout.LayoutParams valueLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Anchors the value to the label's right edge. The label itself has no rule, so it
            // sits at the row's top-left.
            valueLayoutParams.addRule(RelativeLayout.RIGHT_OF, LABEL_ID);
            addView(_valueView, valueLayoutParams);
        }

        public void setLabelAndValue(String key, String value) {
            _labelView.setText(key);
            _valueView.setText(value);
        }

        public void setBoldLabelOnly(String label) {
            setLabelOnly(label, true);
        }

        public void setRegularLabelOnly(String label) {
            setLabelOnly(label, false);
        }

        private void setLabelOnly(String label, boolean isBold) {
            _labelView.setText(label);
            // GONE rather than INVISIBLE, so the hidden value takes no width in the row.
            _valueView.setVisibility(GONE);
            if (isBold) {
                makeLabelBold();
            }
        }

        private void makeLabelBold() {
            _labelView.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    /**
     * Puts a normal spacer above the bold heading and a small one below, so the heading is set
     * apart from the previous section.
     */
    public final void drawSectionHeaderText(String value) {
        drawSpacer();
        drawLeftAlignedBoldText(value);
        drawSmallSpacer();
    }

    public final void drawSmallSpacer() {
        drawSpacer(6);
    }

    public final void drawSpacer() {
        drawSpacer(10);
    }

    /**
     * An empty TextView with a fixed height acts as vertical whitespace. The heights used are 10
     * for a normal spacer and 6 for a small one.
     */
    private void drawSpacer(int height) {
        TextView spacer = new TextView(this);
        spacer.setText("");
        spacer.setHeight(height);
        printoutContainer.addView(spacer);;
    }

    @Override
    public void onOkResult(int requestCode, Intent intent) {
        super.onOkResult(requestCode, intent);
        // Only the result from the signing screen closes this activity. Other request codes are
        // left to the superclass.
        if (requestCode == SignPrintoutActivity.REQUEST_CODE) {
            finish(); // the pop up will take care of uploading
        }
    }

    /**
     * Rows with an empty value are dropped entirely, label included. The key is bold unless
     * boldKey is false, as in the invoice lines.
     */
    public final void drawKeyValueText(String key, String value, boolean boldKey) {
        if (Tools.isEmpty(value)) {
            return;
        }
        LabelValuePrintContainer container = new LabelValuePrintContainer(this);
        container.setLabelAndValue(key, value);
        if (boldKey) {
            container.makeLabelBold();
        }
        printoutContainer.addView(container);
    }

    private void onAccept() {
        // The expected signature height is derived from the container's current on-screen width.
        // It is passed both to the bitmap capture and on to the signing screen, so both work with
        // the same reserved height.
        int signatureHeightGuess = SignPrintoutActivity.getSignatureHeight(this, printoutContainer.getWidth());
        Log.i(TAG, "Expected signatureHeightGuess = " + signatureHeightGuess);
        final ImageTools.BitmapFromViewResult result = ImageTools.loadBitmapFromView(printoutContainer, signatureHeightGuess);
        // When the capture reports truncation, the user must confirm the warning before
        // continuing. Dismissing the dialog any other way never reaches onAcceptImpl.
        if (result.wasTruncated) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Large Printout");
            builder.setMessage("The " + getPrintoutObjectName() + " printout is too large and will be cropped.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    onAcceptImpl(result.bitmap, signatureHeightGuess);
               }
            });
            showAlert(builder);
        } else {
            onAcceptImpl(result.bitmap, signatureHeightGuess);
        }
    }

    private void onAcceptImpl(Bitmap bitmap, int signatureHeightGuess) {
        String printoutName = getPrintoutObjectName();
        // The delegate keeps only the work order's storage id and the printout name, not the
        // bitmap. Those two values are all it needs later to build the upload message.
        SignatureUploadDelegate uploadHandler = new SignatureUploadDelegate(getDataSource().getWorkOrder().getStorageId(), printoutName);
        SignPrintoutActivity.show(this,
                bitmap,
                signatureHeightGuess,
                printoutName,
                uploadHandler);
    }

    /**
     * Builds the upload message for the signed printout. It can be written to and rebuilt from a
     * parcel so it can travel with the signing screen.
     */
    public static class SignatureUploadDelegate implements SignPrintoutActivity.SignatureUploadHandler {
        private final StorageId _woId;
        private final String _printoutName;


        private SignatureUploadDelegate(StorageId woId, String printOutdName) {
            _woId = woId;
            _printoutName = printOutdName;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them, storage id first and then
         * name. Changing one order without the other breaks restoring.
         */
        private SignatureUploadDelegate(ParcelReader reader) {
            _woId = (StorageId) reader.readSerializable();
            _printoutName = reader.readString();
        }

        @Override
        public UploadMessageWithChunks createSignatureUploadMessage() {
            // Medium date with short time in the US locale, so the file name stays the same
            // regardless of the device language.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.US);
            String woSignatureFilename = new TerminologyString("%s Signature %s", _printoutName, df.format(new Date())).toString();
            return new WODocumentUploadMessage(_woId, woSignatureFilename);
        }

        @Override
        public void writeToParcel(ParcelWriter writer) {
            writer.writeSerializable(_woId);
            writer.writeString(_printoutName);
        }
    }
}
