/*
 * Preference screen whose entries come from the exp_prefs XML resource, loaded in onCreate.
 */
package com.prilevio.android.flashcards2;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/** get an EXPERIMENTAL preferences fragment
 * 
 *
 */
public class ExpSettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.exp_prefs);
	}

}
