/*
 * Robolectric tests of the start screen and the screens reached from it. Each test launches
 * MainActivity through the base class's launch() and drives it by clicks, direct menu calls or
 * permission results. It uses Device.idle to let the main looper run for real time, then checks
 * views, started intents, dialogs, toasts, preferences and files. Tests that relaunch first tear
 * the current activity down through controller and set that field to null, so the next launch()
 * builds a new instance. MainActivity's static nodes and scanListeners are read and filled
 * directly.
 */
package com.mellalor.syncpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.mlkit.vision.demo.java.LivePreviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import client.SettingsFragment;
import syncpic.host.Device;

public class StartTest extends AppTest {
    /**
     * Walks two levels of primary navigation fragments, from the activity's navigation host to the
     * destination it shows. The cast throws ClassCastException if any screen but the start screen
     * is current, so call this only while the start screen is up.
     */
    SelectFragment select(MainActivity activity) {
        return (SelectFragment) activity.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void startScreenShowsWifiNameButtonsMenuAndAd() {
        MainActivity activity = launch();
        Device.idle(200);
        List<String> texts = Device.texts(activity.getWindow().getDecorView());
        // containsAll ignores order and any extra texts, and the list printed as the message shows
        // what was visible when it fails.
        assertTrue(texts.toString(), texts.containsAll(List.of("SyncPic", "TestNet", "Send", "Receive")));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Upload", menu.findItem(R.id.action_upload).getTitle().toString());
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        assertEquals("About", menu.findItem(R.id.About).getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());

        // After the Send click, the test only checks that the next screen's button exists in the
        // view tree; nothing on it is clicked.
        activity.findViewById(R.id.button_start_server).performClick();
        Device.idle(100);
        assertNotNull(activity.findViewById(R.id.button_start_share));
    }

    @Test
    public void withoutWifiTheNameIsUnavailableAndReceiveOpensTheReceiveScreen() {
        MainActivity activity = launch();
        // Calling the fragment with an empty name mimics a phone without a Wi-Fi name, without
        // going through a broadcast.
        select(activity).onWifiNameChanged("");
        Device.idle(100);
        assertEquals("Wi-Fi name unavailable", ((TextView) activity.findViewById(R.id.textview_zero_wifi_name)).getText().toString());
        activity.findViewById(R.id.button_start_client).performClick();
        Device.idle(100);
        assertNotNull(activity.findViewById(R.id.tv_scan));
        // A non-empty scanListeners shows that the receive screen registered itself for scan
        // results on opening.
        assertFalse(MainActivity.scanListeners.isEmpty());
    }

    @Test
    public void firstRunShowsTwoTutorialPagesThenDiscovers() {
        // commit() writes synchronously, so the launch right after sees empty preferences and
        // treats the start as a first run.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        MainActivity activity = launch();
        Device.idle(500);
        SelectFragment fragment = select(activity);
        ShowcaseView page1 = fragment.showcaseView;
        assertNotNull(page1);
        assertTrue(page1.isShowing());
        // While the tutorial shows, nsdManager stays null, so discovery begins only after both
        // pages are dismissed.
        assertNull(fragment.nsdManager);

        page1.hide();
        Device.idle(1500);
        // The second page is held in no field, so it is found as the last child of the content
        // view, on the assumption that it was added on top of everything else.
        ShowcaseView page2 = (ShowcaseView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() - 1);
        assertTrue(page2 != page1 && page2.isShowing());
        page2.hide();
        Device.idle(1500);
        assertNotNull(fragment.nsdManager);

        // The first run's preferences survive this teardown, so the relaunched screen must skip
        // the tutorial and leave showcaseView null.
        controller.pause().stop().destroy();
        controller = null;
        MainActivity again = launch();
        Device.idle(500);
        assertNull(select(again).showcaseView);
    }

    @Test
    public void menuOpensUploadSettingsAndAbout() {
        MainActivity activity = launch();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The menu handler is called directly instead of clicking the toolbar item.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_upload));
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // settings intent.
        assertEquals(UploadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen is built from the captured intent, as Android would start it.
        SettingActivity settingActivity = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        SettingsFragment prefs = (SettingsFragment) settingActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // These are the values a fresh install shows: delete-after-quit on and "4" downloads.
        assertTrue(((SwitchPreferenceCompat) prefs.findPreference("switchdelfilesafterquit")).isChecked());
        assertEquals("4", ((ListPreference) prefs.findPreference("dropdownnumdownload")).getValue());

        activity.onOptionsItemSelected(menu.findItem(R.id.About));
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The expected title has two spaces before the version, and the comparison is exact.
        assertEquals("SyncPic  v1.0", shadowOf(about).getTitle().toString());
        assertEquals(activity.getString(R.string.feedback_message), shadowOf(about).getMessage().toString());
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle(100);
        assertFalse(about.isShowing());
    }

    @Test
    public void permissions() {
        // Camera is denied before launch, so checkCameraPermission must request it rather than
        // open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity activity = launch();
        // 0 means the permission was missing and a request was sent, and that request carries code
        // 3.
        assertEquals(0, Helper.checkCameraPermission(activity));
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Answering request 3 with a grant must go straight to LivePreviewActivity.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(LivePreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Request code 1 is the location request. Denying it must show the denial toast and finish
        // the activity.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.accessdeniedbyuser), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startClearsTheAppDirectoryAndExitDeletesTempFilesUnlessTurnedOff() throws Exception {
        // The file is placed in the app directory before launch, to prove that starting clears the
        // directory.
        File appDir = new File(Helper.getAppDirectory(RuntimeEnvironment.getApplication()));
        appDir.mkdirs();
        File old = new File(appDir, "old.txt");
        old.createNewFile();
        launch();
        assertFalse(old.exists());

        File first = file("first.txt", "1");
        File second = file("second.txt", "2");
        // Nodes registered with MainActivity are the temporary files that exit deletes while the
        // switch keeps its default.
        MainActivity.nodes.add(new Node(first.getPath(), Node.FileType.DOCUMENT, 1, "first.txt"));
        MainActivity.nodes.add(new Node(second.getPath(), Node.FileType.DOCUMENT, 1, "second.txt"));
        controller.pause().stop().destroy();
        controller = null;
        assertFalse(first.exists() || second.exists());

        File kept = file("kept.txt", "3");
        MainActivity.nodes.add(new Node(kept.getPath(), Node.FileType.DOCUMENT, 1, "kept.txt"));
        // The switch is turned off before the next launch, so this exit must keep kept.txt.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("switchdelfilesafterquit", false).commit();
        // A separate controller is used, leaving the base class's controller field null.
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
        other.pause().stop().destroy();
        assertTrue(kept.exists());
    }

    @Test
    public void aRecreatedScreenLeavesOneWifiReceiver() {
        launch();
        // recreate() destroys and rebuilds the activity. Exactly one WifiStateReceiver afterwards
        // means the old instance unregistered its receiver.
        controller.recreate();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof MainActivity.WifiStateReceiver).count());
    }

    @Test
    public void passwordScreenReturnsTheTypedTextOrCancels() {
        // The "authenticationfeedback" extra is what the screen shows as its status text.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPasswordActivity.class)
                .putExtra("authenticationfeedback", "Wrong password");
        EditPasswordActivity screen = Robolectric.buildActivity(EditPasswordActivity.class, intent).setup().get();
        TextView feedback = screen.findViewById(R.id.textview_initial_status);
        assertEquals("Wrong password", feedback.getText().toString());
        assertEquals(View.VISIBLE, feedback.getVisibility());
        ((TextView) screen.findViewById(R.id.PasswordEditText)).setText("secret");
        // OK is found by position, as the second child of the third child of the status view's
        // parent. Any change to that layout's order breaks this lookup.
        View ok = ((android.view.ViewGroup) ((android.view.ViewGroup) feedback.getParent()).getChildAt(2)).getChildAt(1);
        ok.performClick();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("secret", shadowOf(screen).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));

        // Without the extra, the status view must stay invisible.
        EditPasswordActivity plain = Robolectric.buildActivity(EditPasswordActivity.class).setup().get();
        assertEquals(View.INVISIBLE, plain.findViewById(R.id.textview_initial_status).getVisibility());
        // Cancel is the first child of the same button row.
        View cancel = ((android.view.ViewGroup) ((android.view.ViewGroup) plain.findViewById(R.id.textview_initial_status).getParent()).getChildAt(2)).getChildAt(0);
        cancel.performClick();
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(plain).getResultCode());
        assertTrue(plain.isFinishing());
    }
}
