/*
 * Lets the user edit and save the completion note text of the work order named by the
 * "storageWoId" intent extra. init reads that id, createUI binds the comment field and submit
 * button, and onFillUI seeds a DataHolder from the stored completion note. Both the menu save item
 * and the submit button call onSave. onSave copies the field into the holder, rejects empty text,
 * stores the note through the work order manager and sends an UPDATE or INSERT message. The
 * holder's dirty flag decides whether leaving the screen asks for a warning.
 */
package com.mibetro.ui.wo;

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
import com.mibetro.data.Operation;
import com.mibetro.devbrand.R;
import com.mibetro.wo.WONote;
import com.mibetro.wo.WONoteMessage;
import com.mibetro.wo.WorkOrder;

public class WOWorkDoneActivity extends ActivityWithEmptyDataSource {
    private StorageId _woStorageId;
    private EditText _commentField;
    private Button _saveBtn;
    private DataHolder _dataHolder;

    @Override
    public void init(Intent intent) {
        super.init(intent);
        _woStorageId = (StorageId) getIntent().getSerializableExtra("storageWoId");
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder menu) {
        super.onCreateOptionsMenu(menu);
        menu.addSaveMenuItem(new ActivityAction<WOWorkDoneActivity>() {
            @Override
            public void onAction(WOWorkDoneActivity activity) {
                activity.onSave();
            }
        });
    }

    /**
     * Reads the field into the holder first so validation and saving see the text as typed now; an
     * empty comment only shows a validation error and leaves the screen open.
     */
    private void onSave() {
        fillDataHolder();
        if (Tools.isEmpty(_dataHolder.getComment()))
            showValidationError("Empty value is not allowed");
        else {
            // Builds a fresh StorageId from the id and local flag of the one passed in, and the
            // work order is looked up with that copy.
            StorageId masterWoId = new StorageId(_woStorageId.getId(), _woStorageId.isLocalId());
            WorkOrder workOrder = getContext().getWorkOrderManager().getAnyWOByStorageId(masterWoId);
            WONote workNote = getContext().getWorkOrderManager().getCompletionNote(workOrder);
            workNote.setNoteText(_dataHolder.getComment());
            // The new text is set on workNote before updatedNote is constructed from it, so the
            // comment is already in place when that object is built.
            WONote updatedNote = new WONote(workNote);
            getContext().getWorkOrderManager().updateWoNote(updatedNote);
            // A nonzero local id on the note picks UPDATE, and a local id of 0 picks INSERT; the
            // same updatedNote is sent in both cases.
            if (workNote.getLocalId() != 0) {
                WONoteMessage msg = new WONoteMessage(Operation.UPDATE, updatedNote);
                getContext().getMessageManager().sendMessage(msg);
            } else {
                WONoteMessage msg = new WONoteMessage(Operation.INSERT, updatedNote);
                getContext().getMessageManager().sendMessage(msg);
            }
            finish();
        }
    }

    @Override
    public void createUI() {
        setContentView(R.layout.wo_work_done);
        _commentField = (EditText) findViewById(R.id.wo_work_done);
        _saveBtn = (Button) findViewById(R.id.wo_work_done_submit);
    }

    @Override
    public void onFillUI() {
        super.onFillUI();
        WorkOrder workOrder = getContext().getWorkOrderManager().getAnyWOByStorageId(_woStorageId);
        WONote workNote = getContext().getWorkOrderManager().getCompletionNote(workOrder);
        // Seeds the holder only when it is null, so a holder restored by restoreDataState keeps
        // its text and dirty flag instead of being replaced by the stored note; with no completion
        // note the text starts as an empty string.
        if (_dataHolder == null) {
            String text = workNote != null ? workNote.getNoteText() : "";
            _dataHolder = new DataHolder(text);
        }
        // For example, a work order number of 1042 gives the title "1042 Work Done Description".
        String title = workOrder.getNumber() + " Work Done Description";
        setTitle(title);
        _commentField.setText(_dataHolder.getComment());
        _saveBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
                onSave();
            }
        });
    }

    @Override
    public void saveDataState(BundleWriter bundle) {
        super.saveDataState(bundle);
        // Pulls the latest typed text into the holder before writing it, otherwise edits made
        // since the last fill would be lost on recreation.
        fillDataHolder();
        bundle.putMibetroParcelable("dataHolder", _dataHolder);
    }

    @Override
    public void restoreDataState(BundleReader bundle) {
        super.restoreDataState(bundle);
        _dataHolder = (DataHolder) bundle.getMibetroParcelable("dataHolder");
    }

    @Override
    public boolean shouldWarnBeforeBack() {
        // Copies the field first so text typed just now counts; the warning appears only when a
        // holder exists and its comment was changed.
        fillDataHolder();
        return _dataHolder != null && _dataHolder.isDirty();
    }

    private void fillDataHolder() {
        // Before onFillUI has created the holder there is nothing to update.
        if (_dataHolder == null)
            return;
        _dataHolder.setComment(_commentField.getStringValue());
    }

    /**
     * Holds data temporarily (during UI editing).
     */
    public static class DataHolder implements MibetroParcelable {
        private String _comment;
        /** Indicates 'dirty' state of 'Comment' field (i.e. whether user modified it) */
        private boolean _isDirty = false;

        public DataHolder(String comment) {
            _comment = comment;
        }

        /**
         * Reads the dirty flag and then the comment, matching the order writeToParcel writes them,
         * so both methods must change together.
         */
        private DataHolder(ParcelReader in) {
            _isDirty = in.readBool();
            _comment = in.readString();
        }

        public String getComment() {
            return _comment;
        }

        public boolean isDirty() {
            return _isDirty;
        }

        public void setComment(String comment) {
            // Compares the Tools.nvl forms of the new and current text, so an equal value leaves
            // both the text and the flag untouched; nothing in the holder ever clears the flag
            // once it is set.
            if (!Tools.nvl(comment).equals(Tools.nvl(_comment))) {
                _isDirty = true;
                _comment = comment;
            }
        }

        public void writeToParcel(ParcelWriter out) {
            out.writeBool(_isDirty);
            out.writeString(_comment);
        }
    }
}
