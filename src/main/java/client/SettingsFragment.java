/*
 * Fills the settings screen from the preferences XML resource; the framework calls
 * onCreatePreferences, and rootKey picks which preference screen in that resource is shown, with
 * null meaning the whole tree.
 */
package client;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.mellalor.syncpic.R;

/**
 * The settings: delete received files on exit, and how many downloads run at once.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
