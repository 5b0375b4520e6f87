/*
 * Builds the settings screen, reachable before login, from five preference rows. Each fill sets
 * row visibility from login state: server choice only when logged out, location info only when
 * logged in. Picking a server stores it through SettingPrefManager and reloads the screen, so the
 * row's description updates. Confirming a database reset runs a task that logs out if needed,
 * resets the database, then returns to the stack root.
 */
package com.mibetro.ui.settings;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.mibetro.common.Tools;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.ui.controls.PreferenceDefaultFieldLayout;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityWithEmptyDataSource;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MibetroActivity;
import com.mibetro.common.ui.core.SimpleActivityAction;
import com.mibetro.common.ui.datasources.EmptyDataSource;
import com.mibetro.common.ui.dialogs.OkCancelDialog;
import com.mibetro.common.ui.dialogs.PersistentPickListDialog;
import com.mibetro.common.ui.lifecycle.SendLogHelper;
import com.mibetro.devbrand.R;
import com.mibetro.preferences.SettingPrefManager;

public class SettingsActivity extends ActivityWithEmptyDataSource {
    private PreferenceDefaultFieldLayout _server;
    private PreferenceDefaultFieldLayout _resetDb;
    private PreferenceDefaultFieldLayout _sendLog;
    private PreferenceDefaultFieldLayout _locationInfo;
    private PreferenceDefaultFieldLayout _about;

    @Override
    public boolean isPreLoginActivity() {
        return true;
    }

    @Override
    public void createUI() {
        setContentView(R.layout.preferences);
        _server = (PreferenceDefaultFieldLayout) findViewById(R.id.server);
        _resetDb = (PreferenceDefaultFieldLayout) findViewById(R.id.pref_reset_database);
        _sendLog = (PreferenceDefaultFieldLayout) findViewById(R.id.pref_send_log);
        _locationInfo = (PreferenceDefaultFieldLayout) findViewById(R.id.pref_location_info);
        _about = (PreferenceDefaultFieldLayout) findViewById(R.id.pref_about);
    }

    @Override
    public void onFillUI(EmptyDataSource emptyDataSource) {
        super.onFillUI(emptyDataSource);
        getContext().getPrefManager();
        boolean loggedIn = getContext().isLoggedIn();

        // Server choice is hidden while logged in.
        _server.setVisibility(!loggedIn ? View.VISIBLE : View.GONE);
        _server.setDescription(SettingPrefManager.Companion.getInstance(getApplicationContext()).getServerType().getDisplayableName());
        _server.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override
            public void handle() {
                // The pick list holds every ServerType value; the listener is a static class, so
                // it keeps no reference to this activity.
                showDialog(PersistentPickListDialog.createEnumDialog(getString(R.string.Preferences_Title_SelectServer), ServerType.values(), new OnChooseServerListener()));
            }
        });

        _resetDb.setDescription(R.string.Preferences_Description_ResetDB);
        _resetDb.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override
            public void handle() {
                // The reset runs only after the user confirms; ResetDbAction is handed to the
                // dialog rather than run here.
                final OkCancelDialog<SettingsActivity> confirmResetDialog = new OkCancelDialog<SettingsActivity>(getString(R.string.Cmn_DlgMsg_ConfirmDBReset), new ResetDbAction());
                confirmResetDialog.setYesNoStyle();
                showDialog(confirmResetDialog);

            }
        });

        _sendLog.setVisibility(View.VISIBLE);
        _sendLog.setDescription(R.string.Preferences_Description_SendLog);
        _sendLog.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override
            public void handle() {
                SendLogHelper.sendLog(SettingsActivity.this);
            }
        });

        // Shown only while logged in.
        _locationInfo.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        _locationInfo.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override
            public void handle() {
                startActivity(new Intent(SettingsActivity.this, GpsInfoActivity.class));
            }
        });

        // Embeds the build version in a formatted string resource for the row's description.
        _about.setDescription(getString(R.string.Preferences_Value_About_1, Tools.getBuildVersion(this)));
        _about.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override
            public void handle() {
                final Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The private constructor means only ResetDbAction in this class creates it.
     */
    static public class ResetDatabaseTask extends TaskWithForcedLogout {
        private ResetDatabaseTask() {
            super("Resetting database...");
        }

        @Override
        public void handleResult(Void aVoid, BaseActivity baseActivity) {
            // The parent call navigates to the stack root first; the toast is then shown on the
            // same activity.
            super.handleResult(aVoid, baseActivity);
            Toast.makeText(baseActivity, "Database has been reset", Toast.LENGTH_LONG).show();
        }

        @Override
        public Void makeBackgroundJob() throws Exception {
            // The parent logs out first when a session is active, so the database is reset only
            // after logout.
            super.makeBackgroundJob();
            getContext().resetDatabase();
            return null;
        }
    }

    /**
     * Saves the choice, then reloads data and UI so the server row's description shows the new
     * value.
     */
    static public class OnChooseServerListener implements PersistentPickListDialog.OnItemClickListener<BaseActivity, ServerType> {
        @Override
        public void onClick(BaseActivity activity, ServerType item) {
            SettingPrefManager.Companion.getInstance(activity.getApplicationContext()).setServerType(item);
            activity.loadDataAndUpdateUI();
        }
    }

    /**
     * The ParcelReader constructor lets the confirm dialog holding this action be restored. The
     * action runs the reset task on whichever activity it is delivered to.
     */
    static public class ResetDbAction extends SimpleActivityAction<MibetroActivity> {
        public ResetDbAction() {
        }

        public ResetDbAction(ParcelReader reader) {
            super(reader);
        }

        @Override
        public void onAction(MibetroActivity baseActivity) {
            baseActivity.executeTask(new ResetDatabaseTask());
        }
    }
}
