/*
 * Tests the sending side from picking to finishing: pick() clicks an add entry and answers the
 * picker with one ClipData item per file, and get() fetches a URL and returns the body or the
 * status code. The main test checks the list, the QR code, the node list on port 8095, the HTTP
 * routes on 8080 and that finishing closes both ports; the other checks that a file too large for
 * free space is not copied.
 */
package com.mellalor.syncpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import syncpic.host.Device;
import syncpic.host.DocumentsStandIn;

public class SendTest extends AppTest {
    MainActivity activity;

    void pick(int button, File... files) {
        activity.findViewById(button).performClick();
        Intent data = new Intent();
        // The first file starts the ClipData and the rest are added as items, as a multi-selection
        // would return.
        ClipData clip = ClipData.newRawUri("", DocumentsStandIn.document(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(DocumentsStandIn.document(files[i])));
        }
        data.setClipData(clip);
        answer(activity, data);
        // nodes grows across picks, so this only waits until it holds at least as many entries as
        // this pick's files.
        Device.waitFor(5000, () -> MainActivity.nodes.size() >= files.length);
        Device.idle(300);
    }

    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() != 200) {
            // A non-200 reply comes back as its status code, such as "404", so tests can compare
            // it like a body.
            return connection.getResponseCode() + "";
        }
        return new String(connection.getInputStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void pickListShareAndFinish() throws Exception {
        File photo = file("photo.png", "not really a png");
        File notes = file("notes.txt", "some notes");
        File extra = file("extra.txt", "to be deleted");
        activity = launch();
        activity.findViewById(R.id.button_start_server).performClick();
        Device.idle(300);
        pick(R.id.add_picture_textvoew, photo);
        pick(R.id.add_file_textvoew, notes, extra);
        assertEquals(3, MainActivity.nodes.size());
        ListView list = activity.findViewById(R.id.listviewfilestoshare);
        // ListView creates row views only when laid out; populateItems builds them so getChildAt
        // works.
        shadowOf(list).populateItems();
        assertEquals(3, list.getChildCount());
        assertTrue(((TextView) activity.findViewById(R.id.add_picture_textvoew)).getText().toString().endsWith("1 pictures"));
        assertTrue(((TextView) activity.findViewById(R.id.add_file_textvoew)).getText().toString().endsWith("2 files"));

        // Row 2 is extra.txt, the third file picked.
        list.getChildAt(2).findViewById(R.id.img_delete).performClick();
        assertEquals("extra.txt deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(2, MainActivity.nodes.size());
        // After the delete the label sums the two remaining sizes: 16 bytes plus 10 gives "2
        // items, 26".
        assertEquals("2 items, " + (photo.length() + notes.length()),
                ((TextView) activity.findViewById(R.id.label_separator_file_pics)).getText().toString());
        list.getChildAt(0).findViewById(R.id.img_thumbnail).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());

        activity.findViewById(R.id.button_start_share).performClick();
        Device.idle(1500);
        ImageView qr = Device.screen(activity).findViewById(R.id.ivQRCode);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The QR code is read back from the drawn bitmap, then its URL-safe Base64 decoded to JSON
        // with escaped slashes.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals("{\"wifiname\":\"TestNet\",\"url\":\"http:\\/\\/127.0.0.1:8080\\/config\"}",
                new String(Base64.decode(text, Base64.URL_SAFE), "UTF-8"));

        List<String> lines = new ArrayList<>();
        // Port 8095 sends one JSON line per shared node and then closes, which ends the read loop.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new Socket("127.0.0.1", 8095).getInputStream()))) {
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
        }
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).contains("\"mUrl\":\"photo.png\""));
        // /config serves the same lines joined with the platform line separator.
        assertEquals(String.join(System.lineSeparator(), lines), get("http://127.0.0.1:8080/config"));
        // A node's file is served at its temporary location relative to the app directory.
        assertEquals("some notes", get("http://127.0.0.1:8080" + MainActivity.nodes.get(1).mTmpLocation
                .substring(Helper.getAppDirectory(activity).length())));
        assertEquals("404", get("http://127.0.0.1:8080/elsewhere.txt"));
        List<String> zipped = new ArrayList<>();
        HttpURLConnection all = (HttpURLConnection) new URL("http://127.0.0.1:8080/all").openConnection();
        // /all streams a zip whose entries come in pick order, photo first.
        try (ZipInputStream zip = new ZipInputStream(all.getInputStream())) {
            while (zip.getNextEntry() != null) {
                zipped.add(new String(zip.readAllBytes(), "UTF-8"));
            }
        }
        assertEquals(List.of("not really a png", "some notes"), zipped);
        // The NSD folder holds one entry while sharing and none after finishing.
        assertEquals(1, new File(System.getProperty("syncpic.nsd.dir")).list().length);

        Device.screen(activity).findViewById(R.id.button_finish).performClick();
        Device.idle(500);
        assertEquals(0, new File(System.getProperty("syncpic.nsd.dir")).list().length);
        assertFalse(new File(Helper.getAppDirectory(activity), "all.zip").exists());
        assertTrue(activity.findViewById(R.id.button_start_share).isEnabled());
        // A ConnectException on both ports proves finishing stopped the servers; a successful
        // connect fails the test.
        for (int port : new int[]{8080, 8095}) {
            try {
                new Socket("127.0.0.1", port).close();
                throw new AssertionError("port " + port + " still open");
            } catch (ConnectException closed) {
                // as expected
            }
        }
    }

    @Test
    public void pickWithoutEnoughSpaceCopiesNothing() throws Exception {
        File big = file("big.txt", "x".repeat(20000));
        activity = launch();
        activity.findViewById(R.id.button_start_server).performClick();
        Device.idle(300);
        // Robolectric's stats now leave a single free 4096-byte block, far less than the
        // 20000-byte file needs.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 1, 1);
        activity.findViewById(R.id.add_file_textvoew).performClick();
        // picked() puts one document in the data, the single-selection form of the answer.
        answer(activity, picked(DocumentsStandIn.document(big)));
        Device.waitFor(3000, () -> ShadowToast.getTextOfLatestToast() != null);
        Device.idle(500);
        assertEquals("Not enough free space: 15K more is needed.", ShadowToast.getTextOfLatestToast());
        assertTrue(MainActivity.nodes.isEmpty());
        // Neither a node nor a partial copy may remain in the app directory.
        assertFalse(new File(Helper.getAppDirectory(activity), "big.txt").exists());
    }
}
