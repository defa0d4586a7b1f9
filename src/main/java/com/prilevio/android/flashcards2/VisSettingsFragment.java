package com.prilevio.android.flashcards2;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/** get the VISUAL preferences fragment: theme and hidden decks
 *
 */
public class VisSettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.vis_prefs);
	}

}
