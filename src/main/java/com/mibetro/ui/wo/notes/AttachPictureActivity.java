/*
 * Screen for captioning a picture before it is attached, given an image URI and an
 * AttachPictureHandler taken from the launching intent. Glide previews the image while a progress
 * bar shows until loading ends. The caption lives in a parcelable DataHolder seeded with the
 * handler's default comment. On save the caption is checked, and the handler's handlePicture runs
 * in a task labelled "Saving note..."; the UI action it returns is then shown on the activity.
 */
package com.mibetro.ui.wo.notes;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mibetro.GlideApp;
import com.mibetro.common.Tools;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.asynctask.MibetroAsyncTask;
import com.mibetro.common.ui.controls.EditText;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.ActivityWithEmptyDataSource;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.EmptyDataSource;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.devbrand.R;
import com.mibetro.ui.RequestCodes;

public class AttachPictureActivity extends ActivityWithEmptyDataSource {

    /**
     * Intent extra key under which the caller places the parcelable AttachPictureHandler that
     * decides what saving does.
     */
    public static final String INTENT_ATTACH_HANDLER = "attachHandler";

    private ImageView _imageView;
    private EditText _captionView;
    private View _saveBtn;
    private ProgressBar _progressView;
    private Uri _imageUri;
    private AttachPictureHandler _attachHandler;

    public static final int REQUEST_CODE_GET_CAMERA_IMAGE = RequestCodes.GET_CAMERA_IMAGE;
    public static final int REQUEST_CODE_GET_GALLERY_IMAGE = RequestCodes.GET_GALLERY_IMAGE;

    private DataHolder _dataHolder;

    /**
     * Holds only the caption; its parcel form is one string, read back by the reader constructor.
     */
    public static class DataHolder implements MibetroParcelable {

        private String _comment;

        public String getComment()
        {
            return _comment;
        }

        public void setComment(String comment)
        {
            _comment = comment;
        }

        public DataHolder(ParcelReader reader) {
            this._comment = reader.readString();
        }

        public DataHolder() {
        }

        @Override
        public void writeToParcel(ParcelWriter writer) {
            writer.writeString(_comment);
        }
    }


    @Override
    public void createUI() {
        setContentView(R.layout.wo_note_picture);
        _saveBtn = findViewById(R.id.picture_note_save_btn);
        _captionView = (EditText) findViewById(R.id.picture_note_caption);
        _imageView = (ImageView) findViewById(R.id.picture_note_image);
        _progressView = (ProgressBar) findViewById(R.id.picture_note_progress);
    }

    @Override
    public void init(Intent intent) {
        super.init(intent);
        this._imageUri = AttachPictureUIHelper.getImageUri(intent);
        this._attachHandler = (AttachPictureHandler) IntentHelper.getParcelableExtra(intent, INTENT_ATTACH_HANDLER);
        AttachPictureUIHelper.takePersistableUriPermission(this, intent);
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder menuBuilder) {
        super.onCreateOptionsMenu(menuBuilder);
        menuBuilder.addSaveMenuItem(new ActivityAction<AttachPictureActivity>() {
            @Override
            public void onAction(AttachPictureActivity activity) {
                activity.onSave();
            }
        });
    }

    @Override
    public void onFillUI(EmptyDataSource dataSource) {
        super.onFillUI(dataSource);
        fillDataHolder();
        // With no holder yet, the caption starts as the handler's default comment, which is built
        // from its prefix by DocumentNameHelper.
        if (_dataHolder == null) {
            _dataHolder = new DataHolder();
            _dataHolder.setComment(_attachHandler.getDefaultComment(getContext()));
        }
        _captionView.setText(_dataHolder.getComment());

        // Both this button and the options-menu Save item lead to onSave.
        _saveBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
                onSave();
            }
        });

        // load image
        GlideApp.with(this)
                .load(_imageUri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(new HideProgressListener(_progressView))
                .into(_imageView);
    }

    /**
     * Copies the caption field into the holder only when one exists; onSave relies on onFillUI
     * having created it.
     */
    private void fillDataHolder() {
        if (_dataHolder != null) {
            _dataHolder.setComment(_captionView.getStringValue());
        }
    }

    @Override
    public boolean shouldWarnBeforeBack() {
        // Back always asks for confirmation here, whatever the caption holds.
        return true;
    }

    private void onSave() {
        fillDataHolder();
        // Two checks share one message: an empty caption, and a caption that DocumentNameHelper
        // rejects as a document name.
        if (Tools.isEmpty(_dataHolder.getComment())) {
            showValidationError("Please enter note caption");
            return;
        }

        if (!DocumentNameHelper.isDocumentNameValid(_dataHolder.getComment())) {
            showValidationError("Please enter note caption");
            return;
        }

        // handlePicture is called from makeBackgroundJob, and the DelegatedUIAction it returns is
        // passed to handleResult, which shows its UI on the activity.
        executeTask(new MibetroAsyncTask<BaseActivity, DelegatedUIAction<BaseActivity>>("Saving note...") {
            @Override
            public DelegatedUIAction<BaseActivity> makeBackgroundJob() throws Exception {
                return _attachHandler.handlePicture(getContext(), _dataHolder.getComment(), _imageUri);
            }

            @Override
            public void handleResult(DelegatedUIAction<BaseActivity> result, BaseActivity dataSource) {
                result.showUI(dataSource);
            }
        });
    }

}
