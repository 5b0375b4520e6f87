/*
 * Base for parcelable strategies that decide what happens when a captioned picture is saved,
 * supplying a default caption and an optional deletion hook. It also turns a picture URI into JPEG
 * bytes, downscaled through FitIn2MP so the pixel count stays within two megapixels. The only
 * instance field is the show-preview flag, which is also the whole parcel form.
 */
package com.mibetro.ui.wo.notes;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.FutureTarget;
import com.mibetro.MibetroContext;
import com.mibetro.GlideApp;
import com.mibetro.common.Log;
import com.mibetro.common.core.BaseContext;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;

import java.io.ByteArrayOutputStream;

public abstract class AttachPictureHandler implements MibetroParcelable {
    private static final String TAG = "AttachPictureHandler";

    // Upper limit of pixels for a scaled picture
    private static final int TWO_MEGA_PIXELS = 2 * 1024 * 1024;

    /**
     * Glide transformation that halves the requested output size until it fits the pixel cap, then
     * fits the bitmap centred into that size.
     */
    public static class FitIn2MP extends FitCenter {
        @Override
        public Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            Log.d(TAG, "Image size before scale = " + outWidth + "x" + outHeight + " = " + (outWidth * outHeight));
            int scale = calculateScale(outWidth, outHeight);
            Log.d(TAG, "Scale = " + scale);
            // Integer division drops remainders; for example, 4001 / 4 gives 1000.
            outWidth /= scale;
            outHeight /= scale;
            Log.d(TAG, "Image size after scale = " + outWidth + "x" + outHeight + " = " + (outWidth * outHeight));
            return TransformationUtils.fitCenter(pool, toTransform, outWidth, outHeight);
        }

        private static int calculateScale(int width, int height)
        {
            int scale = 1;
            // Scale doubles each pass, so both sides shrink by the same power of two. For
            // 4000x3000 (12,000,000 pixels), scale 2 gives 3,000,000, still over 2,097,152, and
            // scale 4 gives 750,000, so 4 is returned.
            while(((double) height) / scale * (((double) width) / scale) > TWO_MEGA_PIXELS) {
                scale *= 2;
            }
            return scale;
        }
    }

    private boolean _showPreview;

    /**
     * Returns the UI action to show once the work is done; AttachPictureActivity calls it with the
     * validated caption.
     */
    public abstract DelegatedUIAction<BaseActivity> handlePicture(MibetroContext context, String comment, Uri imageUri) throws Exception;

    public abstract String getDefaultCommentPrefix(BaseContext context);

    public void onDeleteAttachment(MibetroContext context, int attachmentId, int index) {
        // subclasses can override to perform custom actions
    }

    /**
     * The default caption is the subclass prefix passed through
     * DocumentNameHelper.createDocumentName.
     */
    public String getDefaultComment(BaseContext context) {
        String prefix = getDefaultCommentPrefix(context);
        return DocumentNameHelper.createDocumentName(prefix);
    }

    /**
     * Blocks on the Glide future, so it must be called off the main thread. The image is
     * downscaled to at most two megapixels and re-encoded as JPEG at quality 80. The encoding is
     * done here, because Glide's Bitmap to byte[] transcoder ignores encodeFormat/encodeQuality.
     */
    public byte[] getPictureBytes(Context context, Uri uri) throws Exception {
        FutureTarget<Bitmap> target = GlideApp.with(context)
                .asBitmap()
                .transform(new FitIn2MP())
                .load(uri)
                .submit();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            target.get().compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            // The target is cleared in finally, so Glide releases it even when get() or compress
            // throws.
            GlideApp.with(context).clear(target);
        }
        return out.toByteArray();
    }

    public boolean isShowPreview() {
        return _showPreview;
    }

    public void setShowPreview(boolean showPreview) {
        _showPreview = showPreview;
    }

    public AttachPictureHandler() {
    }

    /**
     * Reads the single boolean that writeToParcel writes.
     */
    public AttachPictureHandler(ParcelReader reader) {
        _showPreview = reader.readBool();
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        writer.writeBool(_showPreview);
    }

}
