package com.peldatra;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The user's choices, kept in the default SharedPreferences where SettingsObject and LoginObject
 * read them. The menu passes its caller as "goToActivity"; Back returns to that caller, so the
 * extra needs no handling here.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
