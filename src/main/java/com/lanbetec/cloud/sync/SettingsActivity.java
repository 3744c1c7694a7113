package com.lanbetec.cloud.sync;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen; every key is read from the default shared preferences. */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each preference in the resource saves itself under its own key. This activity stores
        // nothing itself.
        addPreferencesFromResource(R.xml.preferences);
    }
}
