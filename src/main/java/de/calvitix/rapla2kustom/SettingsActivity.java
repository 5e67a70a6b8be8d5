/*
 * Shows the screen built from R.xml.preferences, and PreferenceActivity writes each edit to the
 * default shared preferences under that item's key.
 */
package de.calvitix.rapla2kustom;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Stores the settings that ToKservice reads into the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
