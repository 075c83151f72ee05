package com.mellalor.syncpic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import syncpic.host.Device;
import syncpic.host.DocumentsStandIn;

public class UploadTest extends AppTest {
    /** Posts `files` as the upload page's form does; returns the answer. */
    static String post(File... files) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080/upload").openConnection();
        connection.setDoOutput(true);
        // The boundary XyZ must match the delimiters written below. Each file goes in its own part
        // named file1, file2 and so on.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = connection.getOutputStream()) {
            for (int i = 0; i < files.length; i++) {
                out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file" + (i + 1) + "\"; filename=\""
                        + files[i].getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
                out.write(Files.readAllBytes(files[i].toPath()));
                out.write("\r\n".getBytes());
            }
            // A final "submit" field and the closing "--XyZ--" delimiter end the body.
            out.write("--XyZ\r\nContent-Disposition: form-data; name=\"submit\"\r\n\r\nUpload\r\n--XyZ--\r\n".getBytes());
        }
        // For an error status, getInputStream throws, so a refused upload fails the test instead
        // of returning a page.
        return new String(connection.getInputStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void uploadFromABrowserThenSave() throws Exception {
        File a = file("a.txt", "uploaded one");
        File b = file("b.txt", "uploaded two");
        File c = file("c.txt", "uploaded three, later");
        ActivityController<UploadActivity> upload = Robolectric.buildActivity(UploadActivity.class).setup();
        UploadActivity activity = upload.get();
        // The static SSID is set before the callback, so both hold the same name.
        MainActivity.currentSsid = "TestNet";
        activity.onWifiNameChanged("TestNet");
        Device.idle(100);
        assertTrue(((TextView) activity.findViewById(R.id.tv_upload_instructions)).getText().toString()
                .contains("http://127.0.0.1:8080/upload"));
        assertEquals("TestNet", ((TextView) activity.findViewById(R.id.textview_upload_wifi_name)).getText().toString());

        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:8080/upload").openConnection();
        assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("multipart/form-data"));
        // The answer counts only that request's files: 2 here, then 1 for the next post.
        assertTrue(post(a, b).contains("2 files uploaded"));
        Device.idle(300);
        assertTrue(post(c).contains("1 files uploaded"));
        Device.idle(300);
        // The total sums all uploads. When the files hold exactly these ASCII texts, 12 + 12 + 21
        // bytes give "3 files uploaded, 45".
        assertEquals("3 files uploaded, " + (a.length() + b.length() + c.length()),
                ((TextView) activity.findViewById(R.id.how_many_files_uploaded)).getText().toString());

        ListView list = activity.findViewById(R.id.listviewfilesuploaded);
        // populateItems makes the ListView create its rows, without which getChildAt would return
        // null.
        org.robolectric.Shadows.shadowOf(list).populateItems();
        int row = 0;
        // The row index is taken from MainActivity.nodes, which assumes the list shows nodes in
        // that order. The loop throws IndexOutOfBoundsException if no node holds "b.txt".
        while (!MainActivity.nodes.get(row).mUrl.equals("b.txt")) {
            row++;
        }
        list.getChildAt(row).findViewById(R.id.img_delete).performClick();
        Device.idle(100);
        assertEquals("b.txt deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(2, MainActivity.nodes.size());

        File folder = temp.newFolder("picked");
        activity.findViewById(R.id.button_upload_pick_directory).performClick();
        // The picker's result is a tree URI for a real folder, so the save writes actual files
        // into it.
        answer(activity, picked(DocumentsStandIn.tree(folder)));
        // The save runs off the main thread. A disabled pick button is the sign that it finished,
        // polled for up to 5 seconds.
        assertTrue(Device.waitFor(5000, () -> !activity.findViewById(R.id.button_upload_pick_directory).isEnabled()));
        assertEquals("2 files saved", ((TextView) activity.findViewById(R.id.label_save_to_permant_location)).getText().toString());
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(folder, "a.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(c.toPath()), Files.readAllBytes(new File(folder, "c.txt").toPath()));
        assertFalse(new File(folder, "b.txt").exists());

        // After destroy, the port must refuse connections. A ConnectException is the expected
        // outcome, and a successful connect fails the test.
        upload.pause().stop().destroy();
        try {
            new Socket("127.0.0.1", 8080).close();
            throw new AssertionError("the upload server still runs");
        } catch (ConnectException stopped) {
            // as expected
        }
    }
}
