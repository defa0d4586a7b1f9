/*
 * Runs the settings screen: headers come from pref_headers, the window and action bar take
 * drawables from a ThemeAdjuster, and only three named fragments may be opened from it.
 */
package com.prilevio.android.flashcards2;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.List;

public class SettingsActivity extends PreferenceActivity {
	SharedPreferences sharedPreferences;
	ThemeAdjuster ta;
	
	@Override
	public void onCreate(Bundle save) {
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		ta = new ThemeAdjuster(this, sharedPreferences, "Device Dark");
		// The window background is set before super.onCreate, ahead of the screen's own setup.
		getWindow().setBackgroundDrawable(ta.tbGradient());
				
		super.onCreate(save);

		// set up actionbar if possible
		ActionBar bar = getActionBar();

		// getActionBar returns null when the theme has no action bar, so the styling is skipped
		// then.
		if (bar != null) {
			bar.setDisplayShowTitleEnabled(true);
			bar.setTitle(getString(R.string.app_name));
			bar.setSubtitle("Settings Manager");
			bar.setBackgroundDrawable(ta.tbRect());
		}
	}

	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	@Override
	// protect against fragment attack
	protected boolean isValidFragment(String fragmentName) {
		// Names must match in full, package included; any other name, even a similar one, returns
		// false.
		String P = "com.prilevio.android.flashcards2.";
		String Frag1 = P + "VisSettingsFragment";
		String Frag2 = P + "ExpSettingsFragment";
		String Frag3 = P + "PathSettingsFragment";

		// check for proper fragments
		if (fragmentName.compareTo(Frag1) ==0) {
			return true;
		}
		
		if (fragmentName.compareTo(Frag2) ==0) {
			return true;
		}
		
		if (fragmentName.compareTo(Frag3) ==0) {
			return true;
		}

		// something unexpected is happening
		return false;
	}
}
