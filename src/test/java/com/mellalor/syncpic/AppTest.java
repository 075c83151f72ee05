/*
 * Base for the app tests: before each test newProcess wipes the app's static state and resets the
 * simulated phone, a test then calls launch() and drives the screens, answer() and picked() play
 * the part of pickers, and closeApp tears the activity down afterwards. file() writes test files
 * into the per-test temporary folder.
 */
package com.mellalor.syncpic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import client.ClientDownloadFragment;
import syncpic.host.Device;

/**
 * Each test starts like a new app process on a phone on Wi-Fi "TestNet" at 127.0.0.1, past the
 * first-run tutorial unless it says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    public ActivityController<MainActivity> controller;

    @Before
    public void newProcess() throws Exception {
        // Robolectric runs every test in one JVM, so these statics would otherwise carry nodes,
        // listeners and flags over from the previous test.
        MainActivity.nodes.clear();
        MainActivity.wifiListeners.clear();
        MainActivity.scanListeners.clear();
        MainActivity.currentSsid = null;
        MainActivity.fileDownloadEnabled = true;
        ClientDownloadFragment.clientThread = null;
        ServerFragment.serviceRegistered = false;
        // FileProvider keeps a private static cache; clearing it by reflection drops entries built
        // for an earlier test's application.
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        // Each test gets its own NSD folder inside the temporary folder, removed along with it.
        System.setProperty("syncpic.nsd.dir", temp.newFolder("nsd").getPath());
        Device.setUp("TestNet", "127.0.0.1");
        // commit writes synchronously, so the setting is stored before launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firsttimerunsetting", false).commit();
    }

    @After
    public void closeApp() {
        // controller is null when the test never launched the app.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Device.idle(50);
    }

    /** Starts MainActivity from the launcher intent and lets Wi-Fi connect. */
    public MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Device.wifiConnected();
        return controller.get();
    }

    public File file(String name, String content) throws Exception {
        File file = new File(temp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    /** Answers the activity that `activity` started last for a result, as a picker would. */
    public static void answer(Activity activity, Intent data) {
        // This takes the recorded intent off the shadow's list, so each call answers the next
        // pending request in order.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
        Device.idle(100);
    }

    public static Intent picked(Uri uri) {
        return new Intent().setData(uri);
    }
}
