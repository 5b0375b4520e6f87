/*
 * Screen for typing a text note on a work order, which is found through a StorageId passed in the
 * intent. The typed comment is copied into a parcelable DataHolder so it survives state saves and
 * decides the unsaved-changes warning. Saving builds a WONote, stores it through the work order
 * manager, and sends an INSERT message to the server. It then returns RESULT_OK with the work
 * order's storage id.
 */
package com.mibetro.ui.wo.notes;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.Toast;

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

public class AddTextNoteActivity extends ActivityWithEmptyDataSource {

    private StorageId _woStorageId;
    private EditText _comment;
    private DataHolder _dataHolder;

    /**
     * Carries only the comment text across saveDataState and restoreDataState; its parcel form is
     * a single string.
     */
    public static class DataHolder implements MibetroParcelable {

        public String comment;

        private DataHolder(ParcelReader reader) {
            this.comment = reader.readString();
        }

        public DataHolder() {
        }

        @Override
        public void writeToParcel(ParcelWriter writer) {
            writer.writeString(this.comment);
        }
    }

    @Override
    public void createUI() {
        setContentView(R.layout.wo_note_text);
        _comment = (EditText)findViewById(R.id.add_text_note_comment);

        Button saveBtn = (Button) findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
                onSave();
            }
        });
    }

    @Override
    public void init(Intent intent) {
        super.init(intent);
        // Read from getIntent() under the key "storageWoId"; onSave uses the same key in the
        // result intent it builds.
        this._woStorageId = (StorageId) getIntent().getSerializableExtra("storageWoId");
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder menuBuilder) {
        super.onCreateOptionsMenu(menuBuilder);
        menuBuilder.addSaveMenuItem(new ActivityAction<AddTextNoteActivity>() {
            @Override
            public void onAction(AddTextNoteActivity activity) {
                activity.onSave();
            }
        });
    }

    @Override
    public void onFillUI() {
        super.onFillUI();
        // restoreDataState may already have set the holder; otherwise a fresh empty one is created
        // so fillDataHolder has a target.
        if (_dataHolder == null) {
            _dataHolder = new DataHolder();
        }
    }

    @Override
    public void restoreDataState(BundleReader reader) {
        super.restoreDataState(reader);
        _dataHolder = (DataHolder)reader.getMibetroParcelable("dataHolder");
    }

    @Override
    public void saveDataState(BundleWriter writer) {
        super.saveDataState(writer);
        // Copies the current text into the holder before writing, so the saved state matches what
        // is on screen rather than the last fill.
        fillDataHolder();
        writer.putMibetroParcelable("dataHolder", _dataHolder);
    }

    private void fillDataHolder() {
        // Before onFillUI or a restore has created the holder, nothing is copied.
        if (_dataHolder == null) {
            return;
        }
        _dataHolder.comment = _comment.getStringValue();
    }

    @Override
    public boolean shouldWarnBeforeBack() {
        // Back triggers a warning only when the holder exists and the field holds text that
        // Tools.isEmpty does not treat as empty.
        fillDataHolder();
        return _dataHolder != null && !Tools.isEmpty(_dataHolder.comment);
    }

    private void onSave() {
        fillDataHolder();
        WorkOrder workOrder = getContext().getWorkOrderManager().getAnyWOByStorageId(_woStorageId);

        // validation
        if (_comment.getStringValue().length() > 0) {
            WONote note = new WONote();
            note.setLastUpdate(System.currentTimeMillis());
            note.setDisplayableName(getContext().getSession().getUserDisplayName());
            note.setNoteType(WONote.NoteType.REGULAR);
            note.setMediaType(WONote.MediaType.TEXT);
            note.setServerTime(getContext().currentServerTime());
            note.setNoteText(_comment.getStringValue());
            note.setTruncated(false);
            // The cut point is the full text length when that is at most WONote.TRUNCATION_LENGTH,
            // and otherwise the limit itself. For example, a text one character longer than the
            // limit gets the limit, and a shorter text gets its own length.
            note.setTruncationPosition(_comment.getStringValue().length() <= WONote.TRUNCATION_LENGTH ? _comment.getStringValue().length(): WONote.TRUNCATION_LENGTH);

            // save to storage
            getContext().getWorkOrderManager().createWoNote(note, workOrder);

            // message to server
            getContext().getMessageManager().sendMessage(new WONoteMessage(Operation.INSERT, note));
            Toast.makeText(this, "Note has been added", Toast.LENGTH_SHORT).show();

            Intent data = new Intent(this, WONotesActivity.class);
            data.putExtra("storageWoId", workOrder.getStorageId());
            setResult(Activity.RESULT_OK, data);
            finish();
        } else {
            showValidationError("Note message is required and should not be empty.");
        }
    }

}
