/*
 * Runs the pre-login screen: it collects username, password and company, works out which server to
 * use, then logs in on a background task and moves to the app's root activity on success. On the
 * production server type, a login click first refreshes a server URL from Firebase properties. It
 * then either asks the view model to discover a farm domain or logs in directly. Any other server
 * type always goes through discovery. Discovery results arrive through LiveData observed in init,
 * which stores the farm URL and starts the login task. Saved credentials pre-fill the fields only
 * on the first display.
 */
package com.mibetro.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Button;

import androidx.lifecycle.ViewModelProviders;

import com.mibetro.common.MibetroExceptionHandler;
import com.mibetro.common.Log;
import com.mibetro.common.jcservice.Credentials;
import com.mibetro.common.jcservice.InvalidURLException;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.ui.asynctask.SimpleAsyncTask;
import com.mibetro.common.ui.controls.EditText;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.ActivityWithEmptyDataSource;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.core.SimpleActivityAction;
import com.mibetro.common.ui.helpers.ExternalActivityStartHelper;
import com.mibetro.devbrand.R;
import com.mibetro.firebase.FirebaseProperties;
import com.mibetro.jcservice.LoginFailureException;
import com.mibetro.network.RetrofitClient;
import com.mibetro.preferences.PrefManager;
import com.mibetro.preferences.SettingPrefManager;
import com.mibetro.ui.settings.AboutActivity;
import com.mibetro.ui.settings.ServerType;
import com.mibetro.ui.settings.SettingsActivity;
import com.mibetro.ui.viewmodel.DiscoveryDisplayData;
import com.mibetro.ui.viewmodel.LoginViewModel;

import java.net.UnknownHostException;

public class LoginActivity extends ActivityWithEmptyDataSource {

    private EditText _username;
    private EditText _password;
    private EditText _company;

    /**
     * Stays true until the fields are pre-filled once. saveDataState always writes false, so a
     * recreated activity does not overwrite what the user typed.
     */
    private boolean _isFirstShow = true;
    private Button _loginButton;
    /**
     * Filled in createUI and null-checked wherever it is used. It pre-fills the fields and
     * supplies the device id for new logins.
     */
    private Credentials _lastLoginCredentials;

    private LoginViewModel viewModel;

    /**
     * Credentials are rebuilt from the current field text on each call. Only the device id is
     * copied from the last saved credentials, and only when some were restored.
     */
    private void executeLoginTask() {
        Credentials credentials = new Credentials();
        credentials.setUsername(_username.getStringValue());
        credentials.setPassword(_password.getStringValue());
        credentials.setCompany(_company.getStringValue());
        if (_lastLoginCredentials != null) {
            credentials.setDeviceId(_lastLoginCredentials.getDeviceId());
        }
        executeTask(new LoginTask(credentials));
    }

    /**
     * Callback for the Firebase refresh started in onLogInClick. An empty or null URL leaves the
     * stored server URL unchanged.
     */
    private void onFirebaseUrlRefreshed(String firebaseUrl) {
        if (!TextUtils.isEmpty(firebaseUrl)) {
            SettingPrefManager.Companion.getInstance(getApplicationContext()).setServerUrl(firebaseUrl);
        }

        // The boolean from create decides the path. If true, login waits for discovery and starts
        // in onGetDiscoveryData; if false, it starts right away.
        boolean haveToGetFarmDomain = RetrofitClient.Companion.create(getApplicationContext());
        if (haveToGetFarmDomain) {
            viewModel.getDiscovery(_company.getStringValue());
        } else {
            executeLoginTask();
        }
    }

    /**
     * Calls the base onHideProgress rather than this class's override, so the login button's
     * enabled state is left as it is.
     */
    private void onGetDiscoveryData(DiscoveryDisplayData discoveryDisplayData) {
        super.onHideProgress();

        // A missing payload and an empty domain both count as failure: the error is shown and no
        // login is attempted.
        if (discoveryDisplayData.getData() == null || TextUtils.isEmpty(discoveryDisplayData.getData().getDomain())) {
            error("Failed to get farm api link");
            return;
        }

        SettingPrefManager.Companion.getInstance(getApplicationContext()).setFarmServerUrl(discoveryDisplayData.getData().getDomain());
        executeLoginTask();
    }

    @Override
    public void createUI() {
        setContentView(R.layout.login);
        _username = (EditText) findViewById(R.id.fieldUsername);
        _password = (EditText) findViewById(R.id.fieldPassword);
        _company = (EditText) findViewById(R.id.fieldCompany);
        _loginButton = (Button) findViewById(R.id.fieldSubmit);
        _loginButton.setOnClickListener(new SafeClickListener() {

            @Override
            public void handle() {
                onLogInClick();
            }
        });
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        _lastLoginCredentials = getContext().tryRestoreLastCredentials();
    }

    @Override
    public void init(Intent intent) {
        super.init(intent);

        // The view model must exist before any login click, because onLogInClick and
        // onFirebaseUrlRefreshed both call it.
        viewModel = ViewModelProviders.of(this).get(LoginViewModel.class);

        // The observer is tied to this activity's lifecycle, so discovery results are only
        // delivered while the activity is active.
        viewModel.getDiscoveryLiveData().observe(this, this::onGetDiscoveryData);

        // Clearing the flag means the restore is logged only once after an uncaught exception.
        if (MibetroExceptionHandler.isRestoringAfterUncaughtException(this)) {
            Log.d(TAG, "Restored login activity after unhandled exception.");
            MibetroExceptionHandler.setRestoringAfterUncaughtException(this, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(final MenuBuilder menuBuilder) {
        menuBuilder.add(R.string.menu_settings, new ActivityAction<BaseActivity>() {

            @Override
            public void onAction(final BaseActivity context) {
                context.startActivity(new Intent(context, SettingsActivity.class));
            }
        });
        menuBuilder.add(R.string.menu_about, new ActivityAction<BaseActivity>() {

            @Override
            public void onAction(final BaseActivity context) {
                context.startActivity(new Intent(context, AboutActivity.class));
            }
        });
    }

    @Override
    public void onFillUI() {
        super.onFillUI();
        // Pre-fills only on the first fill. Later fills keep whatever the user has typed.
        if (_isFirstShow && _lastLoginCredentials != null) {
            _username.setText(_lastLoginCredentials.getUsername());
            _password.setText(_lastLoginCredentials.getPassword());
            _company.setText(_lastLoginCredentials.getCompany());
            _isFirstShow = false;
        }
    }

    @Override
    public void onHideProgress() {
        super.onHideProgress();
        // Re-enables the button that onShowOrUpdateProgress disabled.
        _loginButton.setEnabled(true);
    }

    public void onLogInClick() {
        onShowOrUpdateProgress("Logging in...");

        SettingPrefManager prefManager = SettingPrefManager.Companion.getInstance(getApplicationContext());
        // Only the production server type refreshes the URL from Firebase. Any other type keeps
        // the stored URL, ignores the value returned by create and always requests discovery.
        if (prefManager.getServerType() == ServerType.PRODUCTION) {
            FirebaseProperties firebaseProperties = new FirebaseProperties(getApplicationContext());
            firebaseProperties.refreshAsync(this::onFirebaseUrlRefreshed);
        } else {
            RetrofitClient.Companion.create(getApplicationContext());
            viewModel.getDiscovery(_company.getStringValue());
        }
    }

    @Override
    public void onShowOrUpdateProgress() {
        super.onShowOrUpdateProgress();
        _loginButton.setEnabled(false);
    }

    @Override
    public void restoreDataState(final BundleReader bundleReader) {
        super.restoreDataState(bundleReader);
        _isFirstShow = bundleReader.getBoolean("isFirstShow");
    }

    @Override
    public void saveDataState(final BundleWriter bundleWriter) {
        super.saveDataState(bundleWriter);
        // Always saves false, so after a restore the saved credentials are not written over the
        // fields again.
        bundleWriter.putBoolean("isFirstShow", false);
    }

    @Override
    public boolean isPreLoginActivity() {
        return true;
    }

    /**
     * Performs the login in the background: makeBackgroundJobImpl calls login with the captured
     * credentials, success leads to the app root activity, and failures go to handleException. The
     * private constructor means only LoginActivity creates it.
     */
    public static class LoginTask extends SimpleAsyncTask {

        private final Credentials _credentials;

        private LoginTask(final Credentials credentials) {
            super("Logging in...");
            _credentials = credentials;
        }

        @SuppressWarnings({"ConstantConditions"})
        @Override
        public void handleException(final Exception e, final BaseActivity context) {
            // Any failure logs the client out first, so it is not left marked as logged in.
            Log.e(TAG, "Exception during login. Mark client as not logged in.", e);
            context.getContext().logout();
            new PrefManager(context);
            // Checks run in order: login failures first, then a cause of UnknownHostException,
            // then InvalidURLException. Anything else falls back to the base handler.
            if (e instanceof LoginFailureException) {
                final LoginFailureException loginFailureException = (LoginFailureException) e;
                // A failure that needs a reinstall shows an OK/Cancel dialog whose action opens
                // the app's store page. Other login failures show only their message.
                if (loginFailureException.isReinstallNeeded()) {
                    context.showOkCancelDialog(loginFailureException.getGuiMessage(), new OpenMarketAction());
                } else {
                    error(loginFailureException.getGuiMessage());
                }
            } else if (e.getCause() != null && (e.getCause() instanceof UnknownHostException)) {
                Log.e(TAG, "Bad URL", e);
                error("Failed to connect to the server. " + e.getMessage());
            } else if (e instanceof InvalidURLException) {
                Log.e(TAG, "Bad URL: " + ((InvalidURLException) e).getUrl());
                error(e.getMessage());
            } else {
                super.handleException(e, context);
            }
        }

        @Override
        public void handleResult(final BaseActivity context) {
            context.goToAppRootActivity();
        }

        @Override
        public void makeBackgroundJobImpl() throws Exception {
            getContext().login(_credentials, this);
        }
    }

    /**
     * Opens this app's own package page in the Play Store. The ParcelReader constructor lets the
     * action be read back from a parcel.
     */
    public static class OpenMarketAction extends SimpleActivityAction<BaseActivity> {
        private static final String TAG = "OpenMarketAction";

        public OpenMarketAction() {
        }

        public OpenMarketAction(final ParcelReader reader) {
            super(reader);
        }

        @Override
        public void onAction(final BaseActivity context) {
            ExternalActivityStartHelper.showAppInPlayStore(context, context.getPackageName());
        }
    }

    @Override
    public boolean isRootStackActivity() {
        return true;
    }
}
