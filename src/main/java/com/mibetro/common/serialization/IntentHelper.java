package com.mibetro.common.serialization;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mibetro.common.ui.datasources.DataSource;

import java.util.ArrayList;

/**
 * Static helpers that build Intents and carry MibetroParcelable values in extras by wrapping them
 * in Parcelable wrappers.
 */
public class IntentHelper {

    public static Intent createSendEmailIntent(String emailAddress) {
        Intent result = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare "mailto:" URI offers only email apps; the address goes in
        // EXTRA_EMAIL, which takes a String array.
        result.setData(Uri.parse("mailto:"));
        result.putExtra(Intent.EXTRA_EMAIL, new String[] {
                emailAddress
        });
        return result;
    }

    public static Intent createSendFileIntent(final String subject, String mimeType, Uri fileUri) {
        Intent result = new Intent(android.content.Intent.ACTION_SEND);
        result.setType(mimeType);
        result.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        result.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
        // Lets the receiving app read fileUri without holding its own permission on it.
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return result;
    }

    /**
     * Builds Intent where extra with specified name
     * 
     * @param extraName
     *            name of our Parcelable extra
     * @param data
     *            our Parcelable object
     * @return Intent filled using MibetroParcelable
     */
    public static Intent createWithExtra(final String extraName, final MibetroParcelable data) {
        Intent result = new Intent();
        // Extras must be Parcelable, so the value is wrapped; read it back with getParcelableExtra
        // under the same name.
        result.putExtra(extraName, new MibetroParcelableWrapper(data));
        return result;
    }

    @SuppressWarnings("unchecked")
    // due to deserialization mechanism the result type of Intent's element
    // wouldn't be clear, so we are not afraid of unchecked casting
    public static <T extends DataSource> T getDataSource(final Intent intent) {
        // Pairs with putDataSource, which stores under the same "data_source" key.
        return getParcelableExtra(intent, "data_source");
    }

    public static Intent getMarketIntent(final Context context) {
        Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
        return new Intent(Intent.ACTION_VIEW, marketUri);
    }

    public static <T extends MibetroParcelable> ArrayList<T> getParcelableArrayListExtra(final Intent intent, final String extraName) {
        MibetroParcelableArrayListWrapper<T> list = intent.getParcelableExtra(extraName);
        return list != null ? list.getInner() : null;
    }

    public static <T extends MibetroParcelable> T getParcelableExtra(final Intent intent, final String extraName) {
        // Returns null when the extra is absent.
        MibetroParcelableWrapper<T> wrapper = intent.getParcelableExtra(extraName);
        if (wrapper != null) {
            return wrapper.getInner();
        }
        return null;
    }

    public static <T extends DataSource> void putDataSource(final Intent intent, final T dataSource) {
        IntentHelper.putExtra(intent, "data_source", dataSource);
    }

    public static void putExtra(final Intent intent, final String extraName, final MibetroParcelable elem) {
        intent.putExtra(extraName, new MibetroParcelableWrapper(elem));
    }

    public static <T extends MibetroParcelable> void putExtra(final Intent intent, final String extraName,
            final ArrayList<T> elem) {
        // Lists use a different wrapper type, so they must be read with
        // getParcelableArrayListExtra, not getParcelableExtra.
        intent.putExtra(extraName, new MibetroParcelableArrayListWrapper(elem));
    }
}
