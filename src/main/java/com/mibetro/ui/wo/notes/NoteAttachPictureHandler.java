/*
 * Attachment handler for work-order picture notes. It builds a default comment from the work order
 * number and date, saves the picture bytes as a binary note on that work order, and then finishes
 * the activity with OK.
 */
package com.mibetro.ui.wo.notes;

import android.net.Uri;

import com.mibetro.MibetroContext;
import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.core.BaseContext;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.wo.WONote;

public class NoteAttachPictureHandler extends AttachPictureHandler {

    private final StorageId _woStorageId;

    public NoteAttachPictureHandler(StorageId woId) {
        _woStorageId = woId;
    }

    @Override
    public String getDefaultCommentPrefix(BaseContext context) {
        String woNumber = context.getWorkOrderManager().getAnyWOByStorageId(_woStorageId).getNumber();
        Long currentTime = CurrentTimeProvider.currentLocalTime();
        // Gives the work order abbreviation, "#", the number, "Picture Note" and %tF, the
        // Formatter pattern that renders the millisecond time as a year-month-day date.
        return TerminologyString.format("%s# %s Picture Note %tF", TerminologyValues.ABBR_WO, woNumber, currentTime);
    }

    @Override
    public DelegatedUIAction<BaseActivity> handlePicture(MibetroContext context, String comment, Uri imageUri) throws Exception {
        // The whole image is read into memory as bytes before it is saved.
        byte[] bytes = getPictureBytes(context.getAndroidContext(), imageUri);
        context.getWorkOrderManager().saveNewBinaryNote(bytes, _woStorageId, comment, WONote.MediaType.PICTURE);
        // Runs on the UI after the background save and ends the activity with an OK result.
        return new DelegatedUIAction<BaseActivity>() {
            @Override
            public void showUI(BaseActivity activity) {
                activity.finishWithOK();
            }
        };
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        // Base state first, then the work order ID, matching the reader constructor.
        super.writeToParcel(writer);
        writer.writeSerializable(_woStorageId);
    }

    public NoteAttachPictureHandler(ParcelReader reader) {
        super(reader);
        _woStorageId = (StorageId) reader.readSerializable();
    }
}
