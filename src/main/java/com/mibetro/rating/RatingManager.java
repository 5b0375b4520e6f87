/*
 * Keeps rating-prompt state in the "rating" preferences file and decides when the prompt may
 * appear. Completed counts, crash and remind-later times and the chosen id are recorded by the
 * handle methods, while setConfig stores server-supplied settings that getConfig reads back.
 * canShowDialog combines both sets of values, and createDialog uses it to return a RatingDialog or
 * null. Every write uses commit, so values are on disk when a method returns.
 */
package com.mibetro.rating;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.Tools;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MibetroActivity;
import com.mibetro.common.ui.helpers.ExternalActivityStartHelper;
import com.mibetro.devbrand.R;
import com.mibetro.settings.SharedPreferencesHelper;

public class RatingManager {
    private final static String PREFERENCE_NAME_ENABLED = "enabled";
    private final static String PREFERENCE_NAME_COMPLETED_WO_COUNT = "completedWoCount";
    private final static String PREFERENCE_NAME_WO_TRIGGER_COUNT = "woTriggerCount";
    private final static String PREFERENCE_NAME_REMIND_LATER_TIME = "remindLaterTime";
    private final static String PREFERENCE_NAME_REMIND_LATER_TIMEOUT = "remindLaterTimeout";
    private final static String PREFERENCE_NAME_CRASH_TIME = "crashTime";
    private final static String PREFERENCE_NAME_CRASH_TIMEOUT = "crashTimeout";
    private final static String PREFERENCE_NAME_RATE_CHOICE = "rateChoice";
    private final static String PREFERENCE_NAME_LAST_VERSION = "lastVersion";
    private final static String PREFERENCE_NAME_LAST_ENABLE_DATE_LONG = "lastEnableDate";
    private final static String PREFERENCE_NAME_EMAIL = "email";
    private final SharedPreferences _pref;

    public RatingManager(final Context context){
        _pref = SharedPreferencesHelper.getRatingPrefs(context);
        String currentVersion = Tools.getBuildVersion(context);
        String prefLastVersion = _pref.getString(PREFERENCE_NAME_LAST_VERSION, null);
        // On first run the stored version is null, so the reset branch runs then too; the build
        // version must be non-null for equals.
        if (!currentVersion.equals(prefLastVersion)){
            SharedPreferences.Editor editor = _pref.edit();
            editor.putString(PREFERENCE_NAME_LAST_VERSION, currentVersion);
            // The completed count and enable date restart for each new build version, so the
            // trigger count applies per version.
            editor.putInt(PREFERENCE_NAME_COMPLETED_WO_COUNT, 0);
            editor.putLong(PREFERENCE_NAME_LAST_ENABLE_DATE_LONG, CurrentTimeProvider.currentLocalTime());
            editor.commit();
        }
    }

    public void handleWoCompletion(){
        RatingConfig ratingConfig = getConfig();
        // While disabled, completions are not counted at all.
        if (!ratingConfig.isEnabled){
            return;
        }
        int completedWoCount = _pref.getInt(PREFERENCE_NAME_COMPLETED_WO_COUNT, 0);
        SharedPreferences.Editor editor = _pref.edit();
        editor.putInt(PREFERENCE_NAME_COMPLETED_WO_COUNT, completedWoCount+1);
        editor.commit();
    }

    public void handleRateChoice(final BaseActivity activity, final RatingDialog.RateChoice rateChoice){
        SharedPreferences.Editor editor = _pref.edit();
        // The id is committed before dispatch, so the choice is recorded even if the switch
        // reaches the throwing default.
        editor.putInt(PREFERENCE_NAME_RATE_CHOICE, rateChoice.getId());
        editor.commit();
        // DONT_ASK_AGAIN needs no further work: its stored id alone makes isRatedEarly true in
        // canShowDialog, and LIKE and DISLIKE block the prompt the same way.
        switch (rateChoice){
            case LIKE:
              handleLike(activity);
              break;
            case DISLIKE:
              handleDislike(activity);
              break;
            case DONT_ASK_AGAIN:
              handleDontAsk();
              break;
            case REMIND_LATER:
              handleRemindLater();
              break;
            default:
              throw new RuntimeException("Unexpected rating choice selected");
        }
    }

    private void handleLike(final BaseActivity activity) {
        // Opens this app's own store listing, found by package name.
        ExternalActivityStartHelper.showAppInPlayStore(activity, activity.getPackageName());
    }

    private void handleDislike(final MibetroActivity activity) {
        Context context = activity.getBaseContext();
        final Intent messageIntent = new Intent(Intent.ACTION_SEND);
        messageIntent.setType("text/plain");
        // The address comes from the stored config, defaulting to "" when none was set.
        messageIntent.putExtra(Intent.EXTRA_EMAIL,  new String[]{getConfig().email});
        messageIntent.putExtra(Intent.EXTRA_SUBJECT,
                String.format("%1$s Feedback (%2$s)", context.getString(R.string.app_name), Tools.getBuildVersion(context)));
        messageIntent.putExtra(Intent.EXTRA_TEXT, String.format("How do you feel about %1$s?",  context.getString(R.string.app_name)));
        final Intent intent = Intent.createChooser(messageIntent, "Send with...");
        activity.startActivity(intent);
    }

    private void handleDontAsk() {

    }

    private void handleRemindLater() {
        SharedPreferences.Editor editor = _pref.edit();
        // Starts the remindLaterTimeout window checked in canShowDialog.
        editor.putLong(PREFERENCE_NAME_REMIND_LATER_TIME, CurrentTimeProvider.currentLocalTime());
        editor.commit();
    }


    public void handleCrash(){
        SharedPreferences.Editor editor = _pref.edit();
        // Starts the crashTimeout window checked in canShowDialog.
        editor.putLong(PREFERENCE_NAME_CRASH_TIME, CurrentTimeProvider.currentLocalTime());
        editor.commit();
    }

    public int getRateChoiceId(){
        // Returns 0 when no choice has been stored.
        return _pref.getInt(PREFERENCE_NAME_RATE_CHOICE, 0);
    }

    public int getCompletedWoCount(){
        return _pref.getInt(PREFERENCE_NAME_COMPLETED_WO_COUNT, 0);
    }

    public long getLastEnableDate(){
        return _pref.getLong(PREFERENCE_NAME_LAST_ENABLE_DATE_LONG, 0);
    }

    public RatingDialog createDialog(Context context){
        // Returns null when the prompt is not allowed, so callers must check.
        return canShowDialog() ? new RatingDialog(context) : null;
    }

    public boolean canShowDialog(){
        long nowLong = CurrentTimeProvider.currentLocalTime();
        long prefCrashTimeLong = _pref.getLong(PREFERENCE_NAME_CRASH_TIME, 0);
        long prefRemindLaterTimeLong = _pref.getLong(PREFERENCE_NAME_REMIND_LATER_TIME, 0);
        int prefCompletedWoCount = _pref.getInt(PREFERENCE_NAME_COMPLETED_WO_COUNT, 0);
        int rateChoiceId = getRateChoiceId();
        // True for any stored id other than 0 and REMIND_LATER's 3, so only "remind later" allows
        // prompting again.
        boolean isRatedEarly = rateChoiceId != 0 && RatingDialog.RateChoice.REMIND_LATER.getId() != rateChoiceId;
        RatingConfig ratingConfig = getConfig();
        // timeouts are in hours
        long crashTimeoutMillis = ratingConfig.crashTimeout * 60L * 60 * 1000;
        // The 60L makes the product long; with int math anything above about 596 hours would
        // overflow. Example: 24 hours gives 24 * 3,600,000 = 86,400,000 ms.
        long remindLaterTimeoutMillis = ratingConfig.remindLaterTimeout * 60L * 60 * 1000;
        // Unset times default to 0, so now minus 0 exceeds any realistic timeout. Math.abs also
        // counts a stored time in the future as elapsed distance. Example: trigger count 5 with 4
        // completions gives false regardless of the times.
        return ratingConfig.isEnabled &&
                !isRatedEarly &&
                prefCompletedWoCount >= ratingConfig.woTriggerCount &&
                Math.abs(nowLong - prefCrashTimeLong) >= crashTimeoutMillis &&
                Math.abs(nowLong - prefRemindLaterTimeLong) >= remindLaterTimeoutMillis;
    }

    public RatingConfig getConfig(){
        // A fresh object is read on every call, defaulting to disabled, "", and zero counts and
        // timeouts.
        RatingConfig config = new RatingConfig();
        config.isEnabled = _pref.getBoolean(PREFERENCE_NAME_ENABLED, false);
        config.email = _pref.getString(PREFERENCE_NAME_EMAIL, "");
        config.woTriggerCount = _pref.getInt(PREFERENCE_NAME_WO_TRIGGER_COUNT, 0);
        config.remindLaterTimeout = _pref.getInt(PREFERENCE_NAME_REMIND_LATER_TIMEOUT, 0);
        config.crashTimeout = _pref.getInt(PREFERENCE_NAME_CRASH_TIMEOUT, 0);
        return config;
    }

    public void setConfig(RatingConfig config){
        SharedPreferences.Editor editor = _pref.edit();
        // The enable date is stamped only on a disabled-to-enabled change; re-sending an enabled
        // config keeps the earlier date.
        if (!getConfig().isEnabled && config.isEnabled){
            editor.putLong(PREFERENCE_NAME_LAST_ENABLE_DATE_LONG, CurrentTimeProvider.currentLocalTime());
        }
        editor.putBoolean(PREFERENCE_NAME_ENABLED, config.isEnabled);
        // Android treats putString with null as removing the key, after which getConfig reads
        // email back as "".
        editor.putString(PREFERENCE_NAME_EMAIL, config.email);
        editor.putInt(PREFERENCE_NAME_WO_TRIGGER_COUNT, config.woTriggerCount);
        editor.putInt(PREFERENCE_NAME_REMIND_LATER_TIMEOUT, config.remindLaterTimeout);
        editor.putInt(PREFERENCE_NAME_CRASH_TIMEOUT, config.crashTimeout);
        editor.commit();
    }

    /**
     * Plain holder of prompt settings; the two timeouts are in hours, as canShowDialog converts
     * them.
     */
    public static class RatingConfig {
        public boolean isEnabled;
        public String email;
        public int woTriggerCount;
        public int remindLaterTimeout;
        public int crashTimeout;
    }

}
