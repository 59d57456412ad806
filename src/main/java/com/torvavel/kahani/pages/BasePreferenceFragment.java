/*
 * Shows a PreferenceScreen inside a support Fragment. It creates its own PreferenceManager,
 * inflates the XML into preferenceScreen, and binds that screen to a ListView in onCreateView.
 * Calls must come in order: addPreferencesFromResource first, then findPreference or onCreateView,
 * because both read preferenceScreen and fail while it is null.
 */
package com.torvavel.kahani.pages;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A support Fragment that shows android.preference preferences in a ListView. The preferences
 * save to the default SharedPreferences, and a tap on a row reaches its click listener.
 */
public class BasePreferenceFragment extends Fragment {
    private static final int FIRST_REQUEST_CODE = 100;
    private PreferenceScreen preferenceScreen;

    /**
     * Call from onCreate, before findPreference.
     */
    public void addPreferencesFromResource(int resId) {
        // Needs the fragment to be attached, since getActivity supplies the context for both the
        // manager and the inflation.
        PreferenceManager manager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
        preferenceScreen = manager.inflateFromResource(getActivity(), resId, null);
    }

    public Preference findPreference(CharSequence key) {
        return preferenceScreen.findPreference(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each onCreateView makes a new ListView and binds it, so a recreated view shows the same
        // Preference objects.
        ListView listView = new ListView(getActivity());
        preferenceScreen.bind(listView);
        return listView;
    }
}
