/*
 * Shows the path preferences screen with each path's current value as its summary, and while the
 * fragment is resumed it keeps the summary of any changed setting up to date.
 */
package com.prilevio.android.flashcards2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class PathSettingsFragment 
extends PreferenceFragment
implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Static, so every instance shares it; onCreate must set it before onResume registers with it.
	 */
	static SharedPreferences sp;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.path_prefs);
        sp = getPreferenceScreen().getSharedPreferences();
        styles.initStrings(sp); // Update live strings
        initsummary("basepath", styles.BasePath);
        initsummary("stylepath", styles.stylePath);
        initsummary("importpath", styles.importPath);
        initsummary("exportpath", styles.exportPath);
        initsummary("imgpath", styles.imgPath);
        initsummary("vidpath", styles.vidPath);
        initsummary("muspath", styles.musPath);
    }

	@Override
	public void onResume() {
		super.onResume();
		sp.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() { 
		super.onPause();
		// Pairs with the registration in onResume, so changes are only tracked while the screen is
		// in front.
		sp.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	// handle shared preference changed
	public void onSharedPreferenceChanged(SharedPreferences s, String key) {
		// Every key but dontkeepcsvs is read as a string and shown as the summary of the
		// preference with the same key.
		if (key.compareTo("dontkeepcsvs") != 0) {
			// Show the new value, or a prompt if none is set.
			initsummary(key, sp.getString(key, "Please Set This Value")); 
		}
	}
	
	private void initsummary(String key, String path) {
		Preference pref = findPreference(key);
		pref.setSummary(path);
	}
}
