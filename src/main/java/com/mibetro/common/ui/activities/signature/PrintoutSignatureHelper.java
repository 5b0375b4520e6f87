/*
 * Moves a printout bitmap's raw pixels through a single temporary file in the app's files
 * directory, so the bitmap itself need not stay in memory or be passed in an intent.
 * savePrintoutImage writes the pixels through a memory-mapped channel. PrintoutConfig records the
 * width, height and pixel format needed to rebuild the bitmap, and getStoredPrintout recreates it
 * from that file and then deletes the file. Both methods use the same fixed file name, so a second
 * save overwrites the first and a stored printout can be read back once.
 */
package com.mibetro.common.ui.activities.signature;

import android.content.Context;
import android.graphics.Bitmap;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class PrintoutSignatureHelper {
  private static final String TAG = PrintoutSignatureHelper.class.getSimpleName();
  private static final String SIGNATURE_FILE_NAME = "mibetro_signature_temp.tmp";

  private PrintoutSignatureHelper() {
  }

  /**
   * Carries what getStoredPrintout needs to recreate the bitmap, plus the expected signature
   * height; writeToParcel and the ParcelReader constructor must keep the same field order.
   */
  public static class PrintoutConfig implements MibetroParcelable {
    public final int width;
    public final int height;
    public final Bitmap.Config type;
    public final int signatureHeightGuess;

    private PrintoutConfig(int width, int height, Bitmap.Config type, int assumedSignatureHeight) {
      this.width = width;
      this.height = height;
      this.type = type;
      this.signatureHeightGuess = assumedSignatureHeight;
    }

    /**
     * Captures the sizes up front, so the source bitmap can be recycled once its pixels are saved.
     */
    public static PrintoutConfig readFromBitmap(Bitmap printoutBitmap, int assumedSignatureHeight) {
      return new PrintoutConfig(printoutBitmap.getWidth(), printoutBitmap.getHeight(), printoutBitmap.getConfig(), assumedSignatureHeight);
    }

    @Override
    public void writeToParcel(ParcelWriter out) {
      out.writeInt(width);
      out.writeInt(height);
      out.writeSerializable(type);
      out.writeInt(signatureHeightGuess);
    }

    private PrintoutConfig(ParcelReader in) {
      width = in.readInt();
      height = in.readInt();
      type = (Bitmap.Config) in.readSerializable();
      signatureHeightGuess = in.readInt();
    }
  }

  public static Bitmap getStoredPrintout(Context context, PrintoutConfig printoutConfig) {
    File tmpFile = getTmpFile(context);
    Bitmap result;
    RandomAccessFile file = null;
    try {
      file = new RandomAccessFile(tmpFile, "rw");
      FileChannel channel = file.getChannel();
      long fileSize = channel.size();
      Log.i(TAG, String.format(Locale.US, "Reading image of size (bytes) at saving is %d for image WxH = %d x %d of type %s from file '%s'",
          fileSize, printoutConfig.width, printoutConfig.height, printoutConfig.type, tmpFile));
      result = Bitmap.createBitmap(printoutConfig.width, printoutConfig.height, printoutConfig.type);
      // Raw pixel data takes row bytes times height; for example 400 row bytes and a height of 50
      // need 20000 bytes. A mismatch is only logged, and the whole file is still mapped and
      // copied.
      int bitmapSizeSanityCheck = result.getRowBytes() * result.getHeight();
      if (bitmapSizeSanityCheck != fileSize) {
        Log.e(TAG, "Unexpected image size at read: actual = " + fileSize + ", expected = " + bitmapSizeSanityCheck);
      }
      MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, fileSize);
      result.copyPixelsFromBuffer(buffer);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      Tools.closeSafe(file);
      // Runs in finally, so the temp file is removed even when reading fails.
      boolean deleteResult = tmpFile.delete();
      Log.i(TAG, "Deleting tmp file '" + tmpFile + "' result = " + deleteResult);
    }
    return result;
  }

  private static File getTmpFile(Context context) {
    return new File(context.getFilesDir() + File.separator + SIGNATURE_FILE_NAME);
  }

  public static void savePrintoutImage(Context context, Bitmap bitmap) {
    File tmpFile = getTmpFile(context);
    RandomAccessFile file = null;
    try {
      file = new RandomAccessFile(tmpFile, "rw");
      FileChannel channel = file.getChannel();
      int sizeInBytes = bitmap.getRowBytes() * bitmap.getHeight();
      Log.i(TAG, String.format(Locale.US, "Saving image of size (bytes) at saving is %d for image WxH = %d x %d of type %s to file '%s'",
          sizeInBytes, bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig(), tmpFile));
      MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, sizeInBytes);
      bitmap.copyPixelsToBuffer(buffer);
      // Flushes the mapped pages to the file before it is closed.
      buffer.force();
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      Tools.closeSafe(file);
    }
  }

}
