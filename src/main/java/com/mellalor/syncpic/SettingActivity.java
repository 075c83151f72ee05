package com.mellalor.syncpic;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import client.SettingsFragment;

/**
 * Shows SettingsFragment in android.R.id.content, which places it over the R.layout.setting
 * content.
 */
public class SettingActivity extends androidx.appcompat.app.AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        FragmentManager f = B();
        androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(f);
        ft.g(android.R.id.content, new SettingsFragment());
        ft.i();
    }
}
