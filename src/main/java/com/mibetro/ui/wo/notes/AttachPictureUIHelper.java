/*
 * Offers gallery and camera menu entries that let an activity pick or capture a picture and pass
 * its URI to an AttachPictureHandler, which turns it into a stored attachment. The camera path
 * first passes a permission check through an AddPictureFromCamera action, then creates a
 * timestamped JPEG file under the app's private Pictures folder and hands its FileProvider URI to
 * the camera app; the gallery path opens the system document picker. With preview on, both paths
 * run through WizardDispatchActivity so AttachPictureActivity receives the picture. With preview
 * off, the owning activity forwards onActivityResult here, which reads the image on a background
 * task and calls the handler. The helper is parcelable, so an owner can save it with the pending
 * camera URI; init supplies the handler that the preview intents and result handling read.
 */
package com.mibetro.ui.wo.notes;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.mibetro.MibetroContext;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.activities.WizardDispatchActivity;
import com.mibetro.common.ui.asynctask.DelegatedUIActionAsyncTask;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.ActivityWithDataSource;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.core.SimpleActivityAction;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.delegatedactions.ActivityIntentWrapper;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.common.ui.delegatedactions.ParcelableDelegatedUIAction;
import com.mibetro.devbrand.R;
import com.mibetro.ui.permissions.Permission;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AttachPictureUIHelper implements MibetroParcelable {

    /**
     * Bundle key under which an owning activity saves and restores this helper.
     */
    public static final String STATE_KEY_HELPER = "attachPictureHelper";

    private AttachPictureHandler _handler;

    /**
     * Content URI of the file the camera was told to write. Camera results are read from this
     * field rather than from the returned intent, and a cancelled capture deletes the file through
     * it.
     */
    private Uri _cameraImageUri;

    private boolean _canAddAttachments = true;

    private boolean _canDeleteAttachments;
    /**
     * Fixed at construction and parceled; decides between the preview wizard and direct handling
     * in onActivityResult.
     */
    private final boolean _showPreview;

    public static final String INTENT_IMAGE_URI = "imageUri";

    /**
     * The no-argument form turns preview on.
     */
    public AttachPictureUIHelper() {
        this(true);
    }

    /**
     * Picker results carry the URI as intent data, while intents built with the INTENT_IMAGE_URI
     * extra carry it there, so data wins when present and the extra is the fallback.
     */
    public static Uri getImageUri(Intent data) {
        return (data.getData() != null ? data.getData() : data.getParcelableExtra(INTENT_IMAGE_URI));
    }

    /**
     * Convenience overload that keeps adding allowed.
     */
    public void init(AttachPictureHandler handler, boolean canDeleteAttachments) {
        init(handler, true, canDeleteAttachments);
    }

    /**
     * Either a back or a front camera counts, so a front-only device still gets the camera entry.
     */
    public static boolean hasCamera(BaseActivity activity) {
        final PackageManager packageManager = activity.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    private void onAddPictureFromCamera(BaseActivity activity) {
        // Wraps the real work in a parcelable action that holds this helper, so the capture starts
        // only once the permission check runs the action.
        activity.checkRequestPermissionForAction(Permission.CAMERA, new AddPictureFromCamera(this));
    }

    private void onAddPictureFromCameraImpl(BaseActivity activity) {
        // Locale.US keeps the digits ASCII on any device locale, giving names of the form IMG_
        // plus eight date digits, an underscore and six time digits.
        final String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        final String imageFileName = "IMG_" + timestamp + ".jpg";

        final File imagesFolder = new File(activity.getFilesDir(), "Pictures");
        // Creates only the single missing level below the app's files directory.
        if (!imagesFolder.exists()) imagesFolder.mkdir();

        final File image = new File(imagesFolder, imageFileName);
        // The action rebuilds its URI from the File when shown, so only the File has to travel in
        // the parcel.
        ShowCameraAction showCameraAction = new ShowCameraAction(image);
        // Stored so onActivityResult can later read or delete the capture; the authority string
        // must match the app's declared FileProvider.
        _cameraImageUri = FileProvider.getUriForFile(activity, "com.mibetro.worktrack.fileprovider", image);
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, _cameraImageUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // With preview, the wizard shows the camera and then AttachPictureActivity with the
        // handler and target URI. Without it, the camera result returns to this activity under
        // REQUEST_CODE_GET_CAMERA_IMAGE.
        if (_showPreview) {
            Intent previewIntent = new Intent(activity, AttachPictureActivity.class);
            IntentHelper.putExtra(previewIntent, "attachHandler", _handler);
            previewIntent.putExtra(INTENT_IMAGE_URI, _cameraImageUri);
            WizardDispatchActivity.startWizard(activity, showCameraAction,
                    new ActivityIntentWrapper(previewIntent, AttachPictureActivity.REQUEST_CODE_GET_CAMERA_IMAGE));
        } else {
            showCameraAction.showUI(activity);
        }
    }

    private void onAddPictureFromGallery(BaseActivity activity) {
        final String externalStorageState = Environment.getExternalStorageState();
        // Stops with a warning unless external storage reports MEDIA_MOUNTED.
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            activity.warning(activity.getString(R.string.Cmn_Error_SDCardUnmounted));
        } else {
            // The picker limits choices to local images that can be opened as streams; the
            // persistable grant lets takePersistableUriPermission keep read access later.
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Preview runs the picker and then AttachPictureActivity, both under the gallery
            // request code.
            if (_showPreview) {
                Intent previewIntent = new Intent(activity, AttachPictureActivity.class);
                IntentHelper.putExtra(previewIntent, "attachHandler", _handler);
                WizardDispatchActivity.startWizard(activity,
                        new ActivityIntentWrapper(intent, AttachPictureActivity.REQUEST_CODE_GET_GALLERY_IMAGE),
                        new ActivityIntentWrapper(previewIntent, AttachPictureActivity.REQUEST_CODE_GET_GALLERY_IMAGE));
            } else {
                activity.startActivityForResult(intent, AttachPictureActivity.REQUEST_CODE_GET_GALLERY_IMAGE);
            }
        }
    }

    public static void takePersistableUriPermission(BaseActivity activity, Intent data) {
        // Acts only on picker-style results: a data URI is present and there is no
        // INTENT_IMAGE_URI extra. Only the read bit of the returned flags is kept.
        if (data != null && data.getData() != null && !data.hasExtra(INTENT_IMAGE_URI)) {
            int takeFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
            activity.getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);
        }
    }

    /**
     * Gallery entry first, then camera; the caller decides whether a camera exists before adding
     * these.
     */
    public void addMenuItems(MenuBuilder builder) {
        builder.add(R.string.menu_add_picture_from_gallery, new ActivityAction<BaseActivity>() {
            @Override
            public void onAction(BaseActivity activity) {
                onAddPictureFromGallery(activity);
            }
        });
        builder.add(R.string.menu_add_photo_note, new ActivityAction<BaseActivity>() {
            @Override
            public void onAction(BaseActivity activity) {
                onAddPictureFromCamera(activity);
            }
        });
    }

    public void init(AttachPictureHandler handler, boolean canAddAttachments, boolean canDeleteAttachments) {

        _handler = handler;
        // The handler learns the preview mode so its flow matches this helper's.
        _handler.setShowPreview(_showPreview);
        _canAddAttachments = canAddAttachments;
        _canDeleteAttachments = canDeleteAttachments;
    }

    public void onActivityResult(ActivityWithDataSource<?> activity, final int requestCode, int resultCode, final Intent data) {
        // Ignores other request codes, so an owner may forward every result here.
        if (requestCode!= AttachPictureActivity.REQUEST_CODE_GET_CAMERA_IMAGE && requestCode != AttachPictureActivity.REQUEST_CODE_GET_GALLERY_IMAGE) {
            return;
        }
        // Only the non-preview flow handles the picture here; with preview, the wizard delivers it
        // to AttachPictureActivity.
        if ((!_showPreview) && (resultCode == Activity.RESULT_OK)) {
            takePersistableUriPermission(activity, data);
            activity.executeTask(new DelegatedUIActionAsyncTask() {
                @Override
                public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext context) throws Exception {
                    // With EXTRA_OUTPUT the camera result may carry no data, so the camera case
                    // uses the stored file URI and the gallery case uses the returned intent.
                    Uri imageUri = requestCode == AttachPictureActivity.REQUEST_CODE_GET_CAMERA_IMAGE
                            ? _cameraImageUri
                            : getImageUri(data);
                    // Runs off the UI thread; the handler stores the picture and returns a UI
                    // action that runs afterwards.
                    return _handler.handlePicture(getContext(), _handler.getDefaultComment(context), imageUri);
                }
            });
        } else if ((requestCode == AttachPictureActivity.REQUEST_CODE_GET_CAMERA_IMAGE) && (resultCode != Activity.RESULT_OK) && (_cameraImageUri != null)) {
            // If user cancelled the picture taking in the camera activity, then remove the unused image file
            activity.getContentResolver().delete(_cameraImageUri, null, null);
            // Cleared so a later cancelled result does not delete the same URI again.
            _cameraImageUri = null;
        }
    }

    public void onDeleteAttachment(MibetroContext activity, int index, int maxCount) {
        _handler.onDeleteAttachment(activity, index, maxCount);
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        // Field order here must match the ParcelReader constructor: handler, URI, delete flag, add
        // flag, preview flag.
        writer.writeMibetroParcelable(_handler);
        writer.writeParcelable(_cameraImageUri, 0);
        writer.writeBool(_canDeleteAttachments);
        writer.writeBool(_canAddAttachments);
        writer.writeBool(_showPreview);
    }

    public AttachPictureUIHelper(boolean showPreview) {
        this._showPreview = showPreview;
    }

    /**
     * Parcelable wizard step that launches the camera to write into a fixed file under
     * REQUEST_CODE_GET_CAMERA_IMAGE.
     */
    public static class ShowCameraAction implements ParcelableDelegatedUIAction<BaseActivity> {
        private final File _file;

        public ShowCameraAction(File file) {
            _file = file;
        }

        @Override
        public void showUI(BaseActivity activity) {
            final Uri imageUri = FileProvider.getUriForFile(activity, "com.mibetro.worktrack.fileprovider", _file);
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, AttachPictureActivity.REQUEST_CODE_GET_CAMERA_IMAGE);
        }

        @Override
        public void writeToParcel(ParcelWriter writer) {
            // File is Serializable, so only the path travels; the URI is derived again in showUI.
            writer.writeSerializable(_file);
        }

        public ShowCameraAction(ParcelReader reader) {
            _file = (File) reader.readSerializable();
        }
    }

    /**
     * Action run by the camera permission check; it carries the helper in its parcel and starts
     * the capture through it.
     */
    public static class AddPictureFromCamera extends SimpleActivityAction<BaseActivity> {

        private final AttachPictureUIHelper _helper;

        public AddPictureFromCamera(AttachPictureUIHelper helper) {
            _helper = helper;
        }


        @Override
        public void writeToParcel(ParcelWriter writer) {
            // Base state first, then the helper, the same order the reader constructor reads.
            super.writeToParcel(writer);
            writer.writeMibetroParcelable(_helper);
        }

        @Override
        public void onAction(BaseActivity activity) {
            _helper.onAddPictureFromCameraImpl(activity);
        }

        public AddPictureFromCamera(ParcelReader reader) {
            super(reader);
            _helper = (AttachPictureUIHelper) reader.readMibetroParcelable();
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    private AttachPictureUIHelper(ParcelReader reader) {
        _handler = (AttachPictureHandler) reader.readMibetroParcelable();
        _cameraImageUri = (Uri) reader.readParcelable();
        _canDeleteAttachments = reader.readBool();
        _canAddAttachments = reader.readBool();
        _showPreview = reader.readBool();
    }
}
