/*
 * Loads an image from a Uri into a downscaled, orientation-corrected Bitmap. loadDataImpl reads
 * the bytes and EXIF orientation through ImageTools and passes them to getResizedBitmap. That
 * method decodes twice: once for bounds only, then with a power-of-two sample size. Only the Uri
 * is parcelled, not the bitmap, and with ReLoadAfterRestore a restored instance comes back not
 * loaded and must be loaded again.
 */
package com.mibetro.common.ui.datasources;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.mibetro.common.Log;
import com.mibetro.common.UserFriendlyException;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.utils.tools.ImageTools;

public class ImageDataSource extends AbstractDataSource {
    public static final String INTENT_IMAGE_URI = "imageUri";

    private static final int TWO_MEGA_PIXELS = 2 * 1024 * 1024;
    private static final int ROTATION_DEGREE = 90;
    private final Uri _imageUri;
    private Bitmap _bitmap;

    /**
     * Doubles the factor until the sampled pixel count is at most 2,097,152. Example: 4000x3000 is
     * 12,000,000; at 2 it is 3,000,000, still too large; at 4 it is 750,000, so 4 is returned.
     */
    private static int calculateScale(int width, int height) {
        int scale = 1;
        while ((width / (double) scale) * (height / (double) scale) > TWO_MEGA_PIXELS) {
            scale *= 2;
        }
        return scale;
    }

    private ImageDataSource(ParcelReader in) {
        super(in);
        _imageUri = (Uri) in.readParcelable();
    }

    public ImageDataSource(Uri imageUri, Activity activity) {
        super(PersistIsLoadedState.ReLoadAfterRestore);
        _imageUri = imageUri;
    }

    /**
     * Prefers the intent's data Uri and falls back to the INTENT_IMAGE_URI extra.
     */
    public static Uri getImageUri(Intent imageUriIntent) {
        return imageUriIntent.getData() != null ? imageUriIntent.getData() : (Uri) imageUriIntent.getParcelableExtra(INTENT_IMAGE_URI);
    }

    public byte[] getImageBytes(Context context) throws Exception {
        return ImageTools.getImageBytes(context, _imageUri);
    }

    @Override
    public void loadDataImpl(boolean refresh, DataSourceLoadingContext context) throws Exception {
        Context appContext = context.getAndroidContext();

        byte[] bytes = getImageBytes(appContext);
        int orientation = ImageTools.getImageOrientation(appContext, _imageUri);
        _bitmap = getResizedBitmap(bytes, orientation);
    }

    private Bitmap getResizedBitmap(byte[] data, final int rotationAmount) throws UserFriendlyException {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills in the dimensions; a failed decode
        // leaves them negative, which the check below turns into a user-facing error.
        BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        Log.d(TAG, "Image size = " + opt.outWidth + "x" + opt.outHeight + " = " + opt.outWidth * opt.outHeight);
        if (opt.outWidth < 0 || opt.outHeight < 0) {
            throw new UserFriendlyException("Failed to load the image. Is it corrupted?");
        }

        int scale = calculateScale(opt.outWidth, opt.outHeight);
        Log.d(TAG, "Scale = " + scale);
        // A scale of 1 leaves inSampleSize at its default, so the image decodes at full size.
        if (scale > 1) {
            opt.inSampleSize = scale;
        }
        opt.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);

        Log.d(TAG, "Image size = " + bitmap.getWidth() + "x" + bitmap.getHeight() + " = " + bitmap.getWidth() * bitmap.getHeight());
        // rotationAmount is an EXIF orientation code, not degrees: ROTATE_90 maps to 90,
        // ROTATE_180 to 180 and ROTATE_270 to -90. Other positive codes keep an unrotated matrix
        // yet still pass through createBitmap.
        if (rotationAmount > 0) {
            Matrix mat = new Matrix();
            switch (rotationAmount) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    mat.setRotate(ROTATION_DEGREE);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    mat.setRotate(2 * ROTATION_DEGREE);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    mat.setRotate(-ROTATION_DEGREE);
                    break;
                default:
                    break;
            }
            Log.d(TAG, "Rotating image");
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
        }
        return bitmap;
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }

    @Override
    public void writeToParcel(ParcelWriter out) {
        // Writes the base state first so the parcel constructor can read it before the Uri.
        super.writeToParcel(out);
        out.writeParcelable(_imageUri, 0);
    }
}
