package com.belrito.android.common.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.belrito.android.utils.ApplicationVersion;

import org.belrito.android.R;

public class AboutActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the UI
        setContentView(R.layout.about);

        // Set action bar title
        getSupportActionBar().setTitle(R.string.pre_about);

        // Get and set the version string
        String applicationVersion = ApplicationVersion.getApplicationVersion(this);

        // Append customer specific template, only if present
        String clientBrandableVersion = getString(R.string.customer_code);
        // An empty customer_code leaves the version as it is. A code "X" turns version "1.2" into
        // "1.2-X".
        if (!TextUtils.isEmpty(clientBrandableVersion)) {
            applicationVersion += "-" + clientBrandableVersion;
        }

        String versionName;
        // getString with arguments formats through String.format, which throws on a malformed
        // pattern. The catch then shows the pattern unformatted.
        try {
            //use a default version string pattern
            versionName = getString(R.string.pre_about_mgs_version, applicationVersion);
        } catch (Exception e) {
            //fall back to the unformatted string if formatting fails
            versionName = getString(R.string.pre_about_mgs_version);
        }

        // Set the version string
        TextView clientVersion = (TextView) this.findViewById(R.id.client_version);
        clientVersion.setText(versionName);

        TextView eulaTextView = (TextView) findViewById(R.id.client_eula_text_view);
        String eulaText = getString(R.string.app_copyright) + getString(R.string.third_party_libraries);

        eulaTextView.setText(eulaText);
        eulaTextView.setMovementMethod(LinkMovementMethod.getInstance());
        
    }

    
}
