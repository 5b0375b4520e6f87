/*
 * Opens other apps for maps, calls, links, store pages, e-mail, log sending and location settings.
 * Each public method builds a Uri or an Intent and hands it to the private startActivityWithCheck
 * overloads. A Uri is logged and wrapped in an ACTION_VIEW intent. The last step starts the
 * activity, and when no app can handle the intent it shows an alert instead of letting
 * ActivityNotFoundException escape. The map helpers return without doing anything when the
 * prepared address is empty.
 */
package com.mibetro.common.ui.helpers;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.utils.tools.StringTools;
import com.mibetro.devbrand.R;

public class ExternalActivityStartHelper {

    private final static String TAG = "ExternalActivityStartHelper";

    /**
     * Replaces line breaks with commas so that a multi-line address becomes one query value.
     */
    private static String prepareAddressForGoogleMaps(String address) {
        return StringTools.replaceNewLinesWithCommas(address);
    }

    public static void sendEmail(BaseActivity activity, String emailAddress, final String title) {
        startActivityWithChooser(activity, IntentHelper.createSendEmailIntent(emailAddress), title);
    }

    public static void sendLog(BaseActivity activity, String who, final String subj, String message, Uri logFileUri, final String title) {
        Intent sendIntent = IntentHelper.createSendFileIntent(subj, "text/plain", logFileUri);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {who});
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        // The log file URI is also set as the intent's clip data, beside whatever
        // createSendFileIntent puts in; the chooser is started with the fixed English failure
        // message.
        sendIntent.setClipData(ClipData.newRawUri("", logFileUri));

        Intent chooser = Intent.createChooser(sendIntent, title);

        startActivityWithCheck(activity, chooser);
    }

    public static void showAddressOnMap(BaseActivity activity, String address) {
        address = prepareAddressForGoogleMaps(address);

        if (Tools.isEmpty(address)) {
            return;
        }
        // The address goes into the q query parameter, which Uri.Builder encodes, so spaces and
        // commas in it do not break the geo URI.
        Uri uri = Uri.parse("geo:0,0?").buildUpon().appendQueryParameter("q", address).build();
        startActivityWithCheck(activity, uri);
    }

    /**
     * Shows the application with the passed packageName in the Play Store, or an alert message
     * that the store is not installed.
     */
    public static void showAppInPlayStore(BaseActivity activity, String packageName) {
        Uri uri = Uri.parse("market://details").buildUpon().appendQueryParameter("id", packageName).build();
        startActivityWithCheck(activity,
                uri,
                activity.getString(R.string.play_store_not_installed));
    }

    public static void showCoordinatesOnMap(BaseActivity activity, String label, double latitude, double longitude) {
        // Example: latitude 1.5, longitude 2.0 and label Home give the query value 1.5,2.0(Home)
        // on geo:1.5,2.0; without a label the query is just 1.5,2.0.
        String latLong = latitude + "," + longitude;
        String query = Tools.isEmpty(label) ? latLong : latLong + "(" + label + ")";
        Uri uri = Uri.parse("geo:" + latLong + "?").buildUpon().appendQueryParameter("q", query).build();
        startActivityWithCheck(activity, uri);
    }

    public static void showLocationSourceSettings(BaseActivity activity) {
        Intent locationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityWithCheck(activity, locationSettings);
    }

    public static void showPhoneNumber(BaseActivity activity, String phoneNumber) {
        // The number is appended without encoding; UIContactAtHelper runs it through
        // Tools.preparePhoneNumberForCall before calling this.
        startActivityWithCheck(activity, Uri.parse("tel:" + phoneNumber));
    }

    public static void showRouteOnMap(BaseActivity activity, String address) {
        address = prepareAddressForGoogleMaps(address);
        if (Tools.isEmpty(address)) {
            return;
        }
        // Opens an https maps URL with the address as the daddr parameter, so any app or browser
        // that handles that link can take it.
        Uri uri = Uri.parse("https://maps.google.com/maps").buildUpon().appendQueryParameter("daddr", address).build();
        startActivityWithCheck(activity, uri);
    }

    public static void showUrlInBrowser(BaseActivity activity, String url) {
        // The URL is parsed exactly as given; if no app handles it, the generic
        // unsupported-functionality alert is shown.
        startActivityWithCheck(activity, url);
    }

    private static void startActivityWithCheck(BaseActivity activity, String url) {
        startActivityWithCheck(activity, Uri.parse(url), activity.getString(R.string.device_does_not_support_this_functionality));
    }

    public static void startActivityWithChooser(final BaseActivity activity, Intent sendIntent, final String title) {
        Intent chooser = Intent.createChooser(sendIntent, title);
        startActivityWithCheck(activity, chooser);
    }

    public static void startGetCruApp(BaseActivity activity, String groupId, String applicationName) {
        // Custom-scheme deep link with both values as encoded query parameters; if nothing handles
        // it, the app-specific not-installed message is shown.
        Uri uri = Uri.parse("getcrupros://openDiscussion").buildUpon()
                .appendQueryParameter("publicId", groupId)
                .appendQueryParameter("appname", applicationName)
                .build();
        startActivityWithCheck(activity, uri, activity.getString(R.string.get_cru_not_installed));
    }

    private static void startActivityWithCheck(BaseActivity activity, Uri uri) {
        startActivityWithCheck(activity, uri, activity.getString(R.string.device_does_not_support_this_functionality));
    }

    private static void startActivityWithCheck(BaseActivity activity, Uri uri, String failureDisplay) {
        Log.d(TAG, "Uri = " + uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivityWithCheck(activity, intent, failureDisplay);
    }

    /**
     * Every public path ends here; only ActivityNotFoundException is caught, so other exceptions
     * from startActivity still propagate.
     */
    private static void startActivityWithCheck(BaseActivity activity, Intent intent, String failureDisplay) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.alert(failureDisplay);
        }
    }

    /**
     * Used for chooser intents; the message is a literal string rather than the string resource
     * that the Uri overloads use.
     */
    private static void startActivityWithCheck(BaseActivity activity, Intent intent) {
        startActivityWithCheck(activity, intent, "The device does not support this functionality");
    }
}
