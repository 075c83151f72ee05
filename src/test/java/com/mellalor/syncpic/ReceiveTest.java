/*
 * Tests receiving against a fake sending phone built from the JDK's HTTP server and a plain
 * socket: sender() serves every file and one JSON node line per file, scan() opens the receive
 * screen and feeds the scanner a QR frame made from text, and payload() builds the text a sender
 * would encode. The tests cover a full download and save, concurrent downloads, a foreign code and
 * an unreachable address; stopSender closes the ports so the next test can bind them.
 */
package com.mellalor.syncpic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;
import android.util.Base64;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.mlkit.vision.demo.java.LivePreviewActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

import syncpic.host.Device;
import syncpic.host.DocumentsStandIn;

/** The other phone is a plain sender: node lines on 8095, the files over HTTP on 8080. */
public class ReceiveTest extends AppTest {
    HttpServer http;
    ServerSocket list;

    void sender(File... files) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (File file : files) {
            // Each node becomes one Gson JSON line; all lines are built before serving starts.
            Node node = new Node(file.getPath(), Node.FileType.DOCUMENT, file.length(), file.getName());
            node.mimeType = "application/octet-stream";
            lines.append(new Gson().toJson(node)).append('\n');
        }
        http = HttpServer.create(new InetSocketAddress(8080), 0);
        http.createContext("/", exchange -> {
            // A path containing slow is held 1.5 s, so that file finishes after the others.
            if (exchange.getRequestURI().getPath().contains("slow")) {
                LockSupport.parkNanos(1_500_000_000L);
            }
            byte[] body = Files.readAllBytes(new File(temp.getRoot(), exchange.getRequestURI().getPath()).toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool lets a held request and a quick one run at the same time.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        list = new ServerSocket(8095);
        new Thread(() -> {
            while (!list.isClosed()) {
                // Every connection gets all lines and is then closed; closing the server socket
                // makes accept throw and ends the thread.
                try (Socket socket = list.accept(); OutputStream out = socket.getOutputStream()) {
                    out.write(lines.toString().getBytes("UTF-8"));
                } catch (Exception closed) {
                    return;
                }
            }
        }).start();
    }

    @After
    public void stopSender() throws Exception {
        if (http != null) {
            http.stop(0);
            list.close();
        }
    }

    /** Opens the receive screen and shows the scanner a code with `text`. */
    LivePreviewActivity scan(MainActivity activity, String text) throws Exception {
        activity.findViewById(R.id.button_start_client).performClick();
        Device.idle(300);
        activity.findViewById(R.id.tv_scan).performClick();
        LivePreviewActivity scanner = Robolectric.buildActivity(LivePreviewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Camera.Parameters parameters = scanner.camera.getParameters();
        parameters.setPreviewSize(200, 200);
        scanner.camera.setParameters(parameters);
        // 200 by 200 NV21 needs 40000 luma bytes plus 20000 chroma bytes; the 128 fill keeps the
        // chroma neutral.
        byte[] frame = new byte[200 * 300];
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < 200 * 200; i++) {
            // Byte i is module x = i % 200, y = i / 200, so i = 201 is (1, 1); dark modules become
            // luma 0, light ones 255.
            frame[i] = (byte) (code.get(i % 200, i / 200) ? 0 : 255);
        }
        shadowOf(scanner.camera).invokePreviewCallback(frame);
        return scanner;
    }

    static String payload(String host) {
        // Unlike the payload SendTest reads from a shared code, this one has no wifiname, only the
        // config URL on port 8080.
        return Base64.encodeToString(("{\"url\":\"http://" + host + ":8080/config\"}").getBytes(), Base64.URL_SAFE);
    }

    @Test
    public void scanDownloadAndSave() throws Exception {
        File a = file("a.txt", "first file");
        File b = file("b.bin", "second file, a bit longer");
        sender(a, b);
        MainActivity activity = launch();
        LivePreviewActivity scanner = scan(activity, payload("127.0.0.1"));
        // A finishing scanner shows the code was accepted.
        assertTrue(scanner.isFinishing());
        assertTrue(Device.waitFor(30000, () -> MainActivity.nodes.size() == 2 && Helper.allDownloadsFinished()));
        Button save = activity.findViewById(R.id.button_pick_directory);
        assertTrue(Device.waitFor(5000, save::isEnabled));
        // 10 bytes of first file plus 25 of the second give 35.
        assertEquals("2 of 2 received, 35 of 35", ((android.widget.TextView)
                activity.findViewById(R.id.label_separator_receving)).getText().toString());

        File folder = temp.newFolder("picked");
        save.performClick();
        answer(activity, picked(DocumentsStandIn.tree(folder)));
        // The button turns disabled once the copies are written to the picked folder.
        assertTrue(Device.waitFor(5000, () -> !save.isEnabled()));
        assertEquals("Saved", save.getText().toString());
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(folder, "a.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(folder, "b.bin").toPath()));
    }

    @Test
    public void downloadsRunningAtOnceAllCompleteAndKeepAnEarlierFile() throws Exception {
        File slow = file("slow.txt", "sent slowly");
        File b = file("b.bin", "sent at once");
        sender(slow, b);
        MainActivity activity = launch();
        // A file with the same name already in the documents folder must keep its content, so the
        // download has to go elsewhere.
        File earlier = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "b.bin");
        earlier.getParentFile().mkdirs();
        Files.write(earlier.toPath(), "kept".getBytes());
        scan(activity, payload("127.0.0.1"));
        assertTrue(Device.waitFor(10000, () -> MainActivity.nodes.size() == 2 && Helper.allDownloadsFinished()));
        assertEquals("kept", new String(Files.readAllBytes(earlier.toPath())));
        for (Node node : MainActivity.nodes) {
            // Nodes are matched to source files by mUrl, since the slow one may finish last.
            File sent = node.mUrl.equals("b.bin") ? b : slow;
            assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(new File(node.mTmpLocation).toPath()));
        }
    }

    @Test
    public void aCodeThatIsNotTheAppsChangesNothing() throws Exception {
        MainActivity activity = launch();
        LivePreviewActivity scanner = scan(activity, "just some text");
        assertFalse(scanner.isFinishing());
        Device.idle(500);
        // No progress fragment means the app did not start a transfer.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("show_progress"));
    }

    @Test
    public void anUnreachableSenderSaysSo() throws Exception {
        MainActivity activity = launch();
        scan(activity, payload("127.0.0.9"));
        assertTrue(Device.waitFor(5000, () -> activity.getString(R.string.unable_to_connect)
                .equals(ShadowToast.getTextOfLatestToast())));
        // The extra two seconds check that no node arrives late.
        Device.idle(2000);
        assertTrue(MainActivity.nodes.isEmpty());
    }
}
