/*
 * Settings screen built from the pref XML resource, with two entries wired in onCreate. The
 * version entry shows the app's version name and opens the app page through Logger when tapped.
 * The clear entry asks for confirmation and then empties the local story table, the one the
 * offline recent and bookmarked tabs read from.
 */
package com.torvavel.kahani.pages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;

import com.torvavel.kahani.R;
import com.torvavel.kahani.data.StoryDatabase;
import com.torvavel.kahani.data.local.PrefsManager;
import com.torvavel.kahani.other.Logger;

public class SettingsFragment extends BasePreferenceFragment{
	PrefsManager prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	 
		 setHasOptionsMenu(true);
		 ((StoryActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	     // Preferences must be loaded before findPreference, which cannot find keys that are not
	     // yet added.
	     addPreferencesFromResource(R.xml.pref); 
	     
	     prefs = new PrefsManager(getActivity());
	     
	     Preference versionPref = findPreference("pref_version");
	     versionPref.setTitle("Version - "+Logger.getVersionName(getActivity()));
	     versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Logger.openAppPage(getActivity());
				 // Returning true marks the click as handled.
				 return true;
			}
		 });
	     
	     findPreference("pref_clear").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference pref) {
				
				new AlertDialog.Builder(getActivity())
				.setMessage("Do you want to clear all data???")
				
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StoryDatabase storyDatabase = new StoryDatabase(getActivity());
						storyDatabase.clearTable("story");
						
					}
				})
				.setNegativeButton("No", null).show();
				 // Returns at once; the table is cleared only if Yes is pressed in the dialog.
				 return true;
			}
		 });
	     
	    
	}
	
}
