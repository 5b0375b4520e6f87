/*
 * Lists the notes of one work order that its DataSource loads, and offers a text note entry and,
 * when the device has a camera, picture note entries. Picture attaching is delegated to
 * AttachPictureUIHelper: init creates it, onFillUI gives it a NoteAttachPictureHandler, every
 * activity result is forwarded to it, and it is saved and restored with the activity state.
 * Tapping a note opens the picture or text details screen.
 */
package com.mibetro.ui.wo.notes;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.NonParcelableListDataSource;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.devbrand.R;
import com.mibetro.ui.wo.WODataSource;
import com.mibetro.wo.WONote;

import java.util.List;

public class WONotesActivity extends BaseListActivity<WONote,WONotesActivity.DataSource> {

    public static final String INTENT_NOTE_ID = "noteId";

    private AttachPictureUIHelper _attachPictureUIHelper;

    private void addTextNoteMenuItem(MenuBuilder menuBuilder, boolean isSubmenu) {
        // The top-level form gets the add icon and a true flag; the submenu form uses its own
        // label and icon 0. The work order ID goes under "storageWoId", the key DataSource reads.
        menuBuilder.add(isSubmenu ? R.string.menu_add_text_note_submenu : R.string.menu_add_text_note,
                isSubmenu ? 0 : R.drawable.ic_menu_add,
                !isSubmenu,
                new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(WONotesActivity.this, AddTextNoteActivity.class);
                        intent.putExtra("storageWoId", getDataSource().getWoId());
                        startActivity(intent);
                    }
                });
    }

    @Override
    public View createItemView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.wo_note_item, null);
    }

    @Override
    public void init(Intent initIntent) {
        super.init(initIntent);
        // Created with preview on; its handler is attached later in onFillUI.
        _attachPictureUIHelper = new AttachPictureUIHelper();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded; the helper filters by request code.
        _attachPictureUIHelper.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder menuBuilder) {
        super.onCreateOptionsMenu(menuBuilder);
        // Historical work orders get no add entries; without a camera only the text entry is
        // shown, otherwise a submenu holds text, gallery and camera entries.
        if (!getDataSource().isHistorical()) {
            if (!AttachPictureUIHelper.hasCamera(this)) {
                addTextNoteMenuItem(menuBuilder, false);
            }
            else {
                MenuBuilder addMenuBuilder = menuBuilder.addSubMenu(R.string.menu_add_note, R.drawable.ic_menu_add, true);
                addTextNoteMenuItem(addMenuBuilder, true);
                _attachPictureUIHelper.addMenuItems(addMenuBuilder);
            }
        }
    }

    @Override
    public void restoreDataState(BundleReader reader) {
        super.restoreDataState(reader);
        // Replaces the helper with the saved one, so a pending camera URI survives recreation.
        _attachPictureUIHelper = (AttachPictureUIHelper) reader.getMibetroParcelable(AttachPictureUIHelper.STATE_KEY_HELPER);
    }

    @Override
    public void saveDataState(BundleWriter writer) {
        super.saveDataState(writer);
        writer.putMibetroParcelable(AttachPictureUIHelper.STATE_KEY_HELPER, _attachPictureUIHelper);
    }

    @Override
    public DataSource createDataSource(Intent initIntent) {
        return new DataSource(initIntent);
    }

    @Override
    public void fillItemView(View view, WONote obj) {
        TextView typeTextView = (TextView) view.findViewById(R.id.wo_note_item_caption);
        TextView signTextView = (TextView) view.findViewById(R.id.wo_note_item_sign);
        View arrowImage = view.findViewById(R.id.wo_note_item_arrow);
        // Long texts are cut at getTruncationPosition with "..."; the arrow shows whenever a
        // details screen has more to show.
        String text = obj.hasMoreText() ? obj.getNoteText().substring(0, obj.getTruncationPosition()) + "..." : obj.getNoteText();
        typeTextView.setText(text);
        String sign = DateTools.formatDateTimeAMPM(obj.getLastUpdate(), false) + " by " + obj.getDisplayableName();
        signTextView.setText(sign);
        arrowImage.setVisibility(obj.getMediaType() == WONote.MediaType.PICTURE || obj.hasMoreText() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(WONote obj) {
        // The two checks are independent, so a picture note with more text starts both detail
        // activities.
        if (obj.getMediaType() == WONote.MediaType.PICTURE) {
            Intent intent = new Intent(this, WOPictureNoteDetailsActivity.class);
            intent.putExtra("storageWoId", getDataSource().getWoId());
            intent.putExtra(INTENT_NOTE_ID, obj.getStorageId());
            startActivity(intent);
        }
        if (obj.hasMoreText()) {
            Intent intent = new Intent(this, WOTextNoteDetailsActivity.class);
            intent.putExtra("storageWoId", getDataSource().getWoId());
            intent.putExtra(INTENT_NOTE_ID, obj.getStorageId());
            startActivity(intent);
        }
    }

    @Override
    public void onFillUI(DataSource dataSource) {
        super.onFillUI(dataSource);
        setTitle(dataSource.getWoNumber() + " Notes");
        // Each fill attaches a new handler for this work order, with deleting disabled.
        _attachPictureUIHelper.init(new NoteAttachPictureHandler(getDataSource().getWoId()), false);
    }

    public static class DataSource extends NonParcelableListDataSource<WONote> {

        final StorageId _woId;
        String _woNumber;
        final boolean  _isHistorical;

        public StorageId getWoId() {
            return _woId;
        }

        public String getWoNumber() {
            return _woNumber;
        }

        @Override
        public List<WONote> loadDataList(boolean refresh, DataSourceLoadingContext context) throws Exception {
            final WODataSource dataSource = new WODataSource(_woId, _isHistorical);
            dataSource.loadData(refresh, context);
            _woNumber = dataSource.getWorkOrder().getNumber();
            return context.getWorkOrderManager().getNotes(dataSource.getWorkOrder());
        }

        public boolean isHistorical() {
            return _isHistorical;
        }

        @Override
        public void writeToParcel(ParcelWriter writer) {
            super.writeToParcel(writer);
            writer.writeSerializable(_woId);
            writer.writeString(_woNumber);
            writer.writeBool(_isHistorical);
        }

        private DataSource(ParcelReader reader) {
            super(reader);
            _woId = (StorageId) reader.readSerializable();
            _woNumber = reader.readString();
            _isHistorical = reader.readBool();
        }

        /**
         * The historical extra defaults to false; _woNumber stays null until loadDataList runs.
         */
        public DataSource(Intent intent) {
           _woId = (StorageId) intent.getSerializableExtra("storageWoId");
           _isHistorical = intent.getBooleanExtra("historical", false);
        }
    }

}
