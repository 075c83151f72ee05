/*
 * Shows SettingsFragment as the whole screen. After inflating the setting layout, it commits one
 * transaction that replaces android.R.id.content with a new SettingsFragment.
 */
package com.mellalor.syncpic;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import client.SettingsFragment;

public class SettingActivity extends androidx.appcompat.app.AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        FragmentManager f = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = f.beginTransaction();
        ft.replace(android.R.id.content, new SettingsFragment());
        ft.commit();
    }
}
