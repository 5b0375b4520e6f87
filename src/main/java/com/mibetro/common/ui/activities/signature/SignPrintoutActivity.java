/*
 * Lets the user sign a printout and uploads the printout with the signature drawn onto it. show
 * saves the printout bitmap to a temp file in the background and recycles it. It then starts this
 * activity with the printout name, a PrintoutConfig and a parcelable SignatureUploadHandler in the
 * intent; init reads the last two and createUI adds a SignatureView. The Accept action rebuilds
 * the printout from the temp file, draws the scaled signature near its bottom, compresses the
 * result to PNG and sends it in chunks using a message from the handler, then finishes with OK.
 */
package com.mibetro.common.ui.activities.signature;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.messages.chunks.ChunksUploadHelper;
import com.mibetro.common.messages.chunks.KnownMimeType;
import com.mibetro.common.messages.chunks.UploadMessageWithChunks;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.ui.RequestCodes;
import com.mibetro.common.ui.asynctask.AsyncTaskKind;
import com.mibetro.common.ui.asynctask.MibetroAsyncTask;
import com.mibetro.common.ui.asynctask.SimpleAsyncTask;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.ActivityWithDataSource;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.DataSource;
import com.mibetro.common.ui.datasources.EmptyDataSource;
import com.mibetro.common.utils.tools.ImageTools;
import com.mibetro.devbrand.R;

import java.io.ByteArrayOutputStream;

public class SignPrintoutActivity extends ActivityWithDataSource<DataSource> {
  private static final String INTENT_PRINTOUT_CONFIG = "INTENT_PRINTOUT_CONFIG";
  private static final String INTENT_PRINTOUT_NAME = "INTENT_PRINTOUT_NAME";
  private static final String INTENT_UPLOAD_DELEGATE = "INTENT_UPLOAD_DELEGATE";
  private static final String TAG = SignPrintoutActivity.class.getSimpleName();
  public static final int REQUEST_CODE = RequestCodes.SIGN_PRINTOUT;

  private SignatureUploadHandler _signatureUploadHandler;
  private SignatureView _signatureView;
  private PrintoutSignatureHelper.PrintoutConfig _storedPrintoutConfig;

  /**
   * Scales the printout width by the drawable area's height-to-width ratio. The area is the
   * display minus a buttons strip sized by Tools.dp2px(activity, 40), with the display sides taken
   * in swapped order when not in landscape. For example a landscape 1280 x 800 display with a
   * 60-pixel strip gives 1280 x 740, so a 384-pixel printout width yields 384 * 740 / 1280 = 222.
   */
  public static int getSignatureHeight(BaseActivity activity, int printBitmapWidth) {
    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    boolean landscape = Configuration.ORIENTATION_LANDSCAPE == activity.getResources().getConfiguration().orientation;
    int buttonsAreaHeight = Tools.dp2px(activity, 40);

    Point displaySize;
    if (landscape) {
      displaySize = new Point(display.getWidth(), display.getHeight() - buttonsAreaHeight);
    } else {
      displaySize = new Point(display.getHeight(), display.getWidth() - buttonsAreaHeight);
    }
    return printBitmapWidth * displaySize.y / displaySize.x;
  }

  private void onAcceptSignature() {
    // Nothing is uploaded until the view holds a signature; the user gets a warning instead.
    if (!_signatureView.hasSignature()) {
      warning("Please affix signature first.");
      return;
    }

    executeTask(new SimpleAsyncTask("Uploading printout...") {
      private byte[] getCombinedImage() {
        Bitmap signatureBitmap = _signatureView.getBitmap();
        // Reading the stored printout also deletes its temp file.
        Bitmap printBitmap = PrintoutSignatureHelper.getStoredPrintout(getApplicationContext(), _storedPrintoutConfig);
        Log.logMemory(TAG, "Loaded printBitmap size, height = " + signatureBitmap.getHeight() + ", width = " + signatureBitmap.getWidth());

        // The signature is stretched to the printout's full width and its height is scaled by the
        // same factor in integer arithmetic; for example an 800 x 400 signature on a 384-wide
        // printout becomes 384 x 192.
        int targetSignatureWidth = printBitmap.getWidth();
        // scale preserving the aspect ratio
        Bitmap scaledSignatureBitmap = ImageTools.getResizedBitmap(signatureBitmap,
            targetSignatureWidth,
            Math.round(printBitmap.getWidth() * signatureBitmap.getHeight() / signatureBitmap.getWidth()));
        Log.i(TAG, "Actual signature size, height = " + scaledSignatureBitmap.getHeight() + ", width = " + scaledSignatureBitmap.getWidth());

        Canvas printCanvas = new Canvas(printBitmap);
        // The signature is drawn at the left edge, with its bottom raised above the printout's
        // bottom by a third of the gap between signatureHeightGuess and the scaled signature
        // height. With a guess of 200, a scaled height of 192 and a 1000-pixel printout, the gap
        // is 8, the margin 2 and the top lands at 1000 - 192 - 2 = 806.
        int desiredSignatureRowTopPosition = _storedPrintoutConfig.signatureHeightGuess - scaledSignatureBitmap.getHeight();
        int topMargin = desiredSignatureRowTopPosition / 3;
        printCanvas.drawBitmap(scaledSignatureBitmap, 0, printBitmap.getHeight()-scaledSignatureBitmap.getHeight() -topMargin, null);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 does not lower the image quality.
        printBitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
        return outputStream.toByteArray();
      }

      @Override
      public void handleResult(BaseActivity baseActivity) {
        baseActivity.finishWithOK();
      }

      @Override
      public void makeBackgroundJobImpl() throws Exception {
        byte[] imageBytes = getCombinedImage();
        UploadMessageWithChunks uploadMessage = _signatureUploadHandler.createSignatureUploadMessage();
        // The combined image is built and sent inside the background job, and the upload message
        // comes from the handler passed in through the intent.
        new ChunksUploadHelper(getContext().getMessageManager()).sendMessageWithChunks(uploadMessage, imageBytes, "__signature__", KnownMimeType.PNG);
      }
    });
  }

  public static void show(final BaseActivity activity,
                          final Bitmap printoutBitmap,
                          final int assumedSignatureHeight,
                          final String printoutName,
                          final SignatureUploadHandler uploadDelegate) {
    // The config is taken before the background job recycles printoutBitmap, so it keeps the sizes
    // and pixel format needed to rebuild the image from the temp file.
    final PrintoutSignatureHelper.PrintoutConfig printoutConfig = PrintoutSignatureHelper.PrintoutConfig.readFromBitmap(printoutBitmap, assumedSignatureHeight);
    activity.executeTask(new MibetroAsyncTask<BaseActivity, Void>(AsyncTaskKind.SAVE) {
      @Override
      public Void makeBackgroundJob() throws Exception {
        Log.logMemory(TAG, "Before saving printout");
        PrintoutSignatureHelper.savePrintoutImage(getAndroidContext(), printoutBitmap);
        // From here the caller's bitmap must not be used again; only the temp file and
        // printoutConfig carry the printout to the new activity.
        printoutBitmap.recycle();
        System.gc();
        Log.logMemory(TAG, "After saving printout");
        return null;
      }

      @Override
      public void handleResult(Void aVoid, BaseActivity baseActivity) {
        Intent intent = new Intent(baseActivity, SignPrintoutActivity.class);
        intent.putExtra(INTENT_PRINTOUT_NAME, printoutName);
        IntentHelper.putExtra(intent, INTENT_PRINTOUT_CONFIG, printoutConfig);
        IntentHelper.putExtra(intent, INTENT_UPLOAD_DELEGATE, uploadDelegate);
        baseActivity.startActivityForResult(intent, REQUEST_CODE);
      }
    });
  }

  public interface SignatureUploadHandler extends MibetroParcelable {
    UploadMessageWithChunks createSignatureUploadMessage();
  }

  @Override
  public DataSource createDataSource(Intent intent) {
    return new EmptyDataSource();
  }

  @Override
  public void createUI() {
    setContentView(R.layout.signature);
    String printoutName = getIntent().getStringExtra(INTENT_PRINTOUT_NAME);
    setTitle("Sign " + printoutName);
    LinearLayout signatureContainer = (LinearLayout) findViewById(R.id.signature_container);
    _signatureView = new SignatureView(this);
    signatureContainer.addView(_signatureView);
  }

  @Override
  public void init(Intent intent) {
    super.init(intent);
    // Both extras are put by show; the config must match the temp file saved there for
    // getStoredPrintout to rebuild the image.
    _storedPrintoutConfig = (PrintoutSignatureHelper.PrintoutConfig) IntentHelper.getParcelableExtra(intent, INTENT_PRINTOUT_CONFIG);
    _signatureUploadHandler = (SignatureUploadHandler) IntentHelper.getParcelableExtra(intent, INTENT_UPLOAD_DELEGATE);
  }

  @Override
  public void onCreateOptionsMenu(MenuBuilder menu) {
    super.onCreateOptionsMenu(menu);
    menu.addActionBar(R.string.menu_accept, R.drawable.ic_menu_check, new ActivityAction<SignPrintoutActivity>() {
      @Override
      public void onAction(SignPrintoutActivity activity) {
        activity.onAcceptSignature();
      }
    });
    menu.addActionBar(R.string.menu_clear_signature, R.drawable.ic_menu_clear, new ActivityAction<SignPrintoutActivity>() {
      @Override
      public void onAction(SignPrintoutActivity activity) {
        // The null check covers the action running before createUI has made the view.
        if (activity._signatureView != null) activity._signatureView.clearArea();
      }
    });
  }

}
