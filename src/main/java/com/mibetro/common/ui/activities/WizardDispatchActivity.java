package com.mibetro.common.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.delegatedactions.ActivityIntentWrapper;
import com.mibetro.common.ui.delegatedactions.ParcelableDelegatedUIAction;

/**
 * special activity for starting wizard with some handling
 */
public class WizardDispatchActivity extends BaseActivity {
  /** Let start @{@link ActivityIntentWrapper} - wizard, then start result intentWrapper with data */

  //**********************
  //  user data
  //*********************
  public final static String INTENT_WIZARD_INTENT_WRAPPER = "wizardIntent";
  public final static String INTENT_RESULT_INTENT_WRAPPER = "resultIntent";

  //**********************
  //  data
  //*********************
  private ParcelableDelegatedUIAction _wizardIntentWrapper;
  private ActivityIntentWrapper _resultIntentWrapper;
  private boolean _isAfterResult;

  //**********************
  //  state
  //*********************
  private final static String KEY_IS_AFTER_RESULT = "isAfterResult";

  //**********************
  //  constructor
  //*********************
  public WizardDispatchActivity() {
    super(false);
  }

  //**********************
  //  public
  //*********************
  public static void startWizard(Activity fromActivity,
                                 ParcelableDelegatedUIAction wizardIntentWrapper,
                                 ActivityIntentWrapper resultIntentWrapper) {
    // This activity moves on only through onActivityResult, so an activity wizard must carry a
    // request code.
    if (wizardIntentWrapper instanceof ActivityIntentWrapper && ((ActivityIntentWrapper) wizardIntentWrapper).isEmptyRequestCode()) {
      throw new IllegalArgumentException("wizardIntent request code is empty! " + wizardIntentWrapper);
    }
    // start for result
    Intent intent = new Intent(fromActivity, WizardDispatchActivity.class);
    IntentHelper.putExtra(intent, INTENT_WIZARD_INTENT_WRAPPER, wizardIntentWrapper);
    IntentHelper.putExtra(intent, INTENT_RESULT_INTENT_WRAPPER, resultIntentWrapper);
    // The caller gets the final result under the result wrapper's request code, not the wizard's.
    fromActivity.startActivityForResult(intent, resultIntentWrapper.getRequestCode());
  }

  //**********************
  //  implementation
  //*********************
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    /*
     * if (we are after result)
     *  -> generally this is old wizard result OR error or cancel OR new wizard result (CAN BE)
     *  -> so send return value to parent
     * if (not after result)
     *  -> then this is OK result from wizard, so let's send result intent to wizard
     *  -> and save flag
     **/

    super.onActivityResult(requestCode, resultCode, data);
    // Any non-OK result, from the wizard or from the result screen, goes back to the caller
    // unchanged.
    if (resultCode != Activity.RESULT_OK) { // return back and close
      setResult(resultCode, data);
      finish();
    } else if (!_isAfterResult) { // OK response from wizard
      // process OK response for wizard
      _resultIntentWrapper.wrapperWithMergedData(data).showUI(this);
      // The next OK result then belongs to the result screen. The flag is saved and restored so
      // that this still holds after recreation.
      _isAfterResult = true;
      // With no request code the result screen is not expected to report back, so the dispatcher
      // closes now. It has not called setResult, so the caller sees Android's default
      // RESULT_CANCELED.
      if (_resultIntentWrapper.isEmptyRequestCode()) // close dispatch itself
        finish();
    } else { // OK response from result intent
      setResult(Activity.RESULT_OK, data);
      finish();
    }
  }

  //**********************
  //  BaseActivity impl
  //*********************
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // extract data
    _wizardIntentWrapper = (ParcelableDelegatedUIAction) IntentHelper.getParcelableExtra(getIntent(), INTENT_WIZARD_INTENT_WRAPPER);
    _resultIntentWrapper = (ActivityIntentWrapper) IntentHelper.getParcelableExtra(getIntent(), INTENT_RESULT_INTENT_WRAPPER);
    // send wizard start intent
    if (savedInstanceState == null) {
      if (_wizardIntentWrapper instanceof ActivityIntentWrapper && ((ActivityIntentWrapper) _wizardIntentWrapper).isEmptyRequestCode()) {
        throw new IllegalStateException("_wizardIntentWrapper request code is empty! " + _wizardIntentWrapper);
      }
      _wizardIntentWrapper.showUI(this);
    }
  }

  @Override
  public void restoreDataState(BundleReader bundleReader) {
    super.restoreDataState(bundleReader);
    // Tells a recreated dispatcher which stage it is in.
    _isAfterResult = bundleReader.getBoolean(KEY_IS_AFTER_RESULT);
  }

  @Override
  public void saveDataState(BundleWriter bundleWriter) {
    super.saveDataState(bundleWriter);
    bundleWriter.putBoolean(KEY_IS_AFTER_RESULT, _isAfterResult);
  }
}
