/*
 * Shows the about screen, which is reachable before login, filling its single text view with the
 * long app name, the build version from Tools and the build-date string resource.
 */
package com.mibetro.ui.settings;

import android.widget.TextView;

import com.mibetro.common.Tools;
import com.mibetro.common.ui.core.ActivityWithEmptyDataSource;
import com.mibetro.devbrand.R;

public class AboutActivity extends ActivityWithEmptyDataSource {
    @Override
    public boolean isPreLoginActivity() {
        return true;
    }

    @Override
    public void createUI() {
        setContentView(R.layout.about);
        final TextView versionTextView = (TextView) findViewById(R.id.about_version_name);
        versionTextView.setText(getString(R.string.app_name_long) + ", v. " + Tools.getBuildVersion(this) + "\nBuild date: " + getString(R.string.build_date));
    }
}
