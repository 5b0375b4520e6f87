/*
 * Helpers that turn views, image files, byte arrays and content URIs into bitmaps, raw bytes,
 * local paths and EXIF orientation codes. Decoding from a file or byte array takes two passes: a
 * bounds-only decode to read the size, then a sampled decode with a power-of-two inSampleSize. The
 * URI lookups go through getImageLocalFilePath, which answers file and scheme-less URIs directly
 * and otherwise asks the content provider through queryContentProvider. That helper hands the
 * first row's column to a callback, which stores it in a one-element holder array. The class keeps
 * no state besides its constants.
 */
package com.mibetro.common.utils.tools;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.UserFriendlyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Helpers for handling images
 *
 */
@SuppressWarnings("UnusedDeclaration")
public final class ImageTools
{
    private ImageTools()
    {
        // utility class, no instances
    }

    private static final String TAG = "ImageTools";

    /**
     * Maximum number of image pixels allowed for storage
     */
    public static final int IMAGE_REQUIRED_SIZE = 1920000;

    /**
     * Pairs the rendered bitmap with a flag telling the caller whether its height was cut short.
     */
    public static class BitmapFromViewResult {
        public final Bitmap bitmap;
        public final boolean wasTruncated;

        public BitmapFromViewResult(Bitmap bitmap, boolean wasTruncated) {
            this.bitmap = bitmap;
            this.wasTruncated = wasTruncated;
        }
    }

    /**
     * Renders the view onto a white ARGB_8888 bitmap that is extraHeight pixels taller than the
     * view, so the space below the view's own drawing stays white.
     */
    public static BitmapFromViewResult loadBitmapFromView(View view, final int extraHeight)
    {
        Log.logMemory(TAG, String.format(Locale.US, "Before loadBitmapFromView for WxH = %d x %d +extraHeight = %d", view.getWidth(), view.getHeight(), extraHeight));
        int height = view.getHeight() + extraHeight;
        // Any requested height of 32766 or more is cut back to 32756, and the result reports it
        // through wasTruncated.
        final boolean truncated = height >= 32766;
        if (truncated) {
            Log.i(TAG, "Truncating screenshot image from " + height);
            height = 32756;
        }
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        // After a cut, the last extraHeight rows are repainted white so that the extra band stays
        // blank at the bottom of the shortened bitmap.
        if (truncated) {
            final Paint p = new Paint();
            p.setColor(Color.WHITE);
            canvas.drawRect(0, height - extraHeight, view.getWidth(), height, p);
        }
        return new BitmapFromViewResult(bitmap, truncated);
    }

    /**
     * Resolves a MediaStore image URI to the file named in its DATA column, or null when the query
     * returns no rows.
     */
    public static File convertImageUriToFile(Uri imageUri, Activity activity)  {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
            cursor = activity.managedQuery( imageUri,
                    proj,           // Which columns to return
                    null,           // WHERE clause; which rows to return (all rows)
                    null,           // WHERE clause selection arguments (none)
                    null);          // Order-by clause (default)
            // Throws IllegalArgumentException if the returned cursor has no DATA column.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                return new File(cursor.getString(column_index));
            }
            else {
                return null;
            }
        } finally {
            // The cursor is handed back from the activity's management before it is closed, so the
            // activity does not later try to requery or close it.
            if (cursor != null) {
                activity.stopManagingCursor(cursor);
                cursor.close();
            }
        }
    }

    //decodes image and scales it to reduce memory consumption
    public static Bitmap decodeFile(File f){
        // Only FileNotFoundException is caught; the file is opened twice, once for the size probe
        // and once for the real decode, and each stream is closed in its own finally.
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixel
            // memory is allocated.
            o.inJustDecodeBounds = true;
            InputStream in = new FileInputStream(f);
            try {
                BitmapFactory.decodeStream(in, null, o);
            } finally {
                Tools.closeSafe(in);
            }
            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;

            int scale = 1;
            // Halves both sides until the pixel count fits IMAGE_REQUIRED_SIZE; for 4000x3000 the
            // count goes 12,000,000 to 3,000,000 to 750,000, giving scale 4 and a 1000x750 bitmap.
            while ( width_tmp * height_tmp > IMAGE_REQUIRED_SIZE) {
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            Log.logMemory(TAG, "decodeFile");
            in = new FileInputStream(f);
            try {
                return BitmapFactory.decodeStream(in, null, o2);
            } finally {
                Tools.closeSafe(in);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "decodeFile", e);
        }
        return null;
    }

    /**
     * Unlike decodeFile, the sample size depends on the smaller side: halving stops before either
     * side would drop below smallerSideSize.
     */
    public static Bitmap getBitmapFromByteArray(byte[] imageData, int smallerSideSize)
    {
        //decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, o);
        int scale = 1;
        int width = o.outWidth;
        int height = o.outHeight;
        // For 4000x3000 and smallerSideSize 700: 2000x1500 passes, then 1000x750 passes, then 500
        // is under 700, so scale is 4 and both sides stay at least 700.
        while (width / 2 >= smallerSideSize && height / 2 >= smallerSideSize)
        {
            width /= 2;
            height /= 2;
            scale *= 2;
        }
        Log.d("WIDTH" , String.valueOf(width));
        Log.d("HEIGHT" , String.valueOf(height));
        Log.d("SCALE" , String.valueOf(scale));

        //decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, o2);
    }

    /**
     * Get image bytes
     * @param context Context
     * @param imageUri Image URI
     * @return image bytes
     * @throws Exception if load failed
     */
    public static byte[] getImageBytes(Context context, Uri imageUri) throws Exception
    {
        // Reads the whole stream behind the URI; an empty result becomes a UserFriendlyException
        // instead of returning zero bytes.
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(imageUri);
            final byte[] bytes = Tools.readAllFromStream(is);
            if (bytes.length == 0) {
                // The message depends on whether the URI resolves to a local path: if it does, the
                // file itself is blamed; if not, a network problem is suggested.
                if (getImageLocalFilePath(context, imageUri) != null) {
                    throw new UserFriendlyException("Failed to read the image from the file. Is it corrupted?");
                }
                else {
                    throw new UserFriendlyException("Failed to load the image. Please verify that you are in coverage.");
                }
            }
            return bytes;
        }
        finally {
            Tools.closeSafe(is);
        }
    }

    /**
     * Get local file path for image
     * @param context Context
     * @param imageUri Image URI
     * @return local file path for image, or null if not available
     */
    private static String getImageLocalFilePath(Context context, Uri imageUri)
            throws Exception
    {
        // A URI without a scheme, or with the file scheme, already carries the path, so no
        // provider query is needed.
        final String scheme = imageUri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return imageUri.getPath();
        }
        // The anonymous callback cannot assign a local variable, so it writes the DATA column into
        // this one-element array.
        final String[] fileHolder = new String[1];
        if (queryContentProvider(context, imageUri, MediaStore.Images.ImageColumns.DATA, new ContentProviderImageAction() {
            @Override
            public void processImage(Cursor cursor, int colIndex) {
                fileHolder[0] = cursor.getString(colIndex);
            }
        })) {
            return fileHolder[0];
        }
        return null;
    }

    /**
     * Yields an EXIF orientation tag code (ORIENTATION_UNDEFINED when unknown): a local file's
     * own tag, or else the degrees of the MediaStore ORIENTATION column turned into that code.
     */
    public static int getImageOrientation(final Context context, final Uri imageUri)
            throws Exception
    {
        // A resolved local path wins: its EXIF tag is read, and the provider's ORIENTATION column
        // is used only when no path is found.
        final String localFilePath = getImageLocalFilePath(context, imageUri);
        if (localFilePath != null) {
            return getImageOrientationFromFile(localFilePath);
        }
        return getImageOrientationFromProvider(context, imageUri);
    }

    private static int getImageOrientationFromFile(String file)
    {
        // A null path yields 0, the same value as ExifInterface.ORIENTATION_UNDEFINED.
        if (file == null) {
            return 0;
        }
        try {
            final ExifInterface exif = new ExifInterface(file);
            return exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
        }
        catch (IOException e) {
            // An unreadable file is rethrown unchecked, so callers of getImageOrientation see it
            // without a declared IOException.
            throw new RuntimeException(
                    "Picture not found", e);
        }
    }

    private static int getImageOrientationFromProvider(final Context context, final Uri imageUri)
            throws Exception
    {
        final int[] orientationHolder = new int[1];
        if (queryContentProvider(context, imageUri, MediaStore.Images.ImageColumns.ORIENTATION, new ContentProviderImageAction() {
            @Override
            public void processImage(Cursor cursor, int colIndex) {
                orientationHolder[0] = cursor.getInt(colIndex);
            }
        })) {
            // Maps MediaStore degrees to EXIF codes; 90 gives ORIENTATION_ROTATE_90, while 0 or
            // any value other than 90, 180 or 270 gives ORIENTATION_UNDEFINED.
            switch (orientationHolder[0]) {
                case 90: return ExifInterface.ORIENTATION_ROTATE_90;
                case 180: return ExifInterface.ORIENTATION_ROTATE_180;
                case 270: return ExifInterface.ORIENTATION_ROTATE_270;
                default: return ExifInterface.ORIENTATION_UNDEFINED;
            }
        }
        // Reached when the provider query found nothing; 0 equals ORIENTATION_UNDEFINED.
        return 0;
    }


    /**
     * Callback for a content provider image loading
     */
    public interface ContentProviderImageAction {
        /**
         * Called at most once, with the cursor already on its first row and colIndex pointing at
         * the requested column.
         */
        void processImage(Cursor cursor, int colIndex);
    }

    /**
     * Helper method for loading information from a content provider
     * @param context Context
     * @param uri URI to load
     * @param columnField Column requested
     * @param img Image action to be performed on the returned image
     * @return true if loaded successfully
     */
    private static boolean queryContentProvider(
            Context context,
            Uri uri,
            String columnField,
            ContentProviderImageAction img)
            throws Exception
    {
        // Returns true only after the callback has run; a null client, a missing column or an
        // empty cursor all give false.
        final ContentResolver resolver = context.getContentResolver();
        final ContentProviderClient client;
        try {
            client = resolver.acquireContentProviderClient(uri);
        }
        catch (SecurityException e) {
            // A SecurityException from acquiring the client, such as a lost URI permission, is
            // logged and turned into a message meant for the user.
            Log.w(TAG, "queryContentProvider SecurityException: " + e);
            throw new UserFriendlyException("Please verify that you still have an access to the selected image.");
        }
        if (client != null) {
            Cursor cursor = null;
            try {
                // Try loading out of the content provider
                cursor = client.query(uri,
                        new String[]{
                                columnField
                        },
                        null,
                        null,
                        null);
                // getColumnIndex gives -1 for an absent column, which is skipped instead of
                // reading a bad index.
                final int colIndex = cursor.getColumnIndex(columnField);
                if (colIndex >= 0) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        img.processImage(cursor, colIndex);
                        return true;
                    }
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
                // The client is released in the same finally that closes the cursor, so both are
                // freed even when the callback throws.
                client.release();
            }
        }
        return false;
    }

    /**
     * Scales each axis on its own, so the aspect ratio is not kept; 400x200 to 100x100 uses
     * factors 0.25 and 0.5.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        final int width = bm.getWidth();
        final int height = bm.getHeight();
        final float scaleWidth = ((float) newWidth) / width;
        final float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        final Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        // "RECREATE" THE NEW BITMAP
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
  }
}
