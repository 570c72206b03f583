/*
 * Fills the settings screen from the preferences XML resource, then takes two categories off it.
 */
package de.quateza.astro.scopefriend;

import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

/**
 * Loads the settings from the preferences.xml
 */

public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // The lookups use keys from the hierarchy that was just loaded. Both categories are
        // removed only when a screen with key preferenceScreen exists, so the call order above
        // must stay.
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");
        if (preferenceScreen != null) {
            PreferenceCategory pref_category_startapp = (PreferenceCategory) findPreference("pref_key_start_app");
            preferenceScreen.removePreference(pref_category_startapp);
            PreferenceCategory pref_category_internal = (PreferenceCategory) findPreference("pref_key_internal");
            preferenceScreen.removePreference(pref_category_internal);
        }

    }
}
