/*
 * Drives the real app under Robolectric through one session set by system properties: run()
 * prepares the simulated phone, launches MainActivity and takes one branch, sending, receiving,
 * uploading or idling, in that order of precedence. Each stage passes through show(), which prints
 * the screen's texts and writes a PNG, and save() may then hand a picked folder to the activity.
 * frame() turns an image file into a camera preview so the scanner can read a QR code without a
 * camera.
 */
package com.mellalor.syncpic;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.google.mlkit.vision.demo.java.LivePreviewActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import syncpic.host.Device;
import syncpic.host.DocumentsStandIn;

/**
 * Starts the app as Android does, on Wi-Fi -Dsyncpic.ssid at -Dsyncpic.ip, and prints what is on
 * screen (with a PNG of it in target/). Optional steps, as a person would do them:
 * -Dsyncpic.send=FILE,FILE shares those files and writes the QR code to target/qrcode.png;
 * -Dsyncpic.receive=QR.png scans that code and downloads; -Dsyncpic.upload=true opens the upload
 * screen; -Dsyncpic.save=FOLDER saves what was received or uploaded there;
 * -Dsyncpic.wait=SECONDS keeps the app running (sharing, serving, discovering) that long.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun extends AppTest {
    static final File OUT = new File("target");

    @Test
    public void run() throws Exception {
        // newProcess pointed the NSD folder at a per-test temporary folder; removing the property
        // keeps this run from using that folder.
        System.clearProperty("syncpic.nsd.dir");
        // Overrides the TestNet address set in newProcess with the -D values, falling back to
        // SyncPicNet at 127.0.0.1.
        Device.setUp(System.getProperty("syncpic.ssid", "SyncPicNet"), System.getProperty("syncpic.ip", "127.0.0.1"));
        MainActivity activity = launch();
        Device.idle(1000);
        show(activity, "start");
        String send = System.getProperty("syncpic.send", "");
        String receive = System.getProperty("syncpic.receive", "");
        // Seconds to milliseconds: -Dsyncpic.wait=5 gives 5000; a value that is not a whole number
        // makes parseLong throw before any branch runs.
        long wait = Long.parseLong(System.getProperty("syncpic.wait", "0")) * 1000;
        if (!send.isEmpty()) {
            activity.findViewById(R.id.button_start_server).performClick();
            Device.idle(300);
            String[] paths = send.split(",");
            for (int i = 0; i < paths.length; i++) {
                String path = paths[i];
                // Number of nodes expected once this pick lands, copied into an effectively final
                // variable for the lambda; the second path waits for two nodes.
                int picked = i + 1;
                // Whole-name, case-insensitive match on the extension: photo.JPEG and x.webp go
                // through the picture entry, notes.txt or a.jpg.bak through the file entry.
                boolean picture = path.matches("(?i).*\\.(jpe?g|png|gif|webp)");
                activity.findViewById(picture ? R.id.add_picture_textvoew : R.id.add_file_textvoew).performClick();
                Intent data = new Intent();
                data.setClipData(ClipData.newRawUri("", DocumentsStandIn.document(new File(path))));
                answer(activity, data);
                Device.waitFor(10000, () -> MainActivity.nodes.size() == picked);
                Device.idle(300);
            }
            show(activity, "picked");
            activity.findViewById(R.id.button_start_share).performClick();
            Device.idle(1500);
            View qr = Device.screen(activity).findViewById(R.id.ivQRCode);
            // The QR view's drawable is read back as a bitmap and its ARGB pixels decoded with
            // ZXing, which checks that the screen shows a readable code.
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr).getDrawable()).getBitmap();
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            System.out.println("QR code: " + new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());
            Device.png(qr, new File(OUT, "qrcode.png"));
            show(activity, "sharing");
            Device.idle(wait);
            Device.screen(activity).findViewById(R.id.button_finish).performClick();
            Device.idle(500);
        } else if (!receive.isEmpty()) {
            if (activity.findViewById(R.id.tv_scan) == null) { // not yet moved there by NSD
                activity.findViewById(R.id.button_start_client).performClick();
                Device.idle(300);
            }
            activity.findViewById(R.id.tv_scan).performClick();
            // The scanner is built from the intent the click recorded, so its camera is a
            // Robolectric camera whose callback can be fed a frame by hand.
            LivePreviewActivity scanner = Robolectric.buildActivity(LivePreviewActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            shadowOf(scanner.camera).invokePreviewCallback(frame(scanner.camera, ImageIO.read(new File(receive))));
            // Waits at least two minutes, or the wait time if that is longer, until nodes exist
            // and every download is done.
            Device.waitFor(Math.max(wait, 120000), () -> !MainActivity.nodes.isEmpty() && Helper.allDownloadsFinished());
            Device.idle(2000);
            show(activity, "received");
        } else if (Boolean.getBoolean("syncpic.upload")) {
            activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_upload));
            UploadActivity upload = Robolectric.buildActivity(UploadActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            show(upload, "upload");
            Device.idle(wait);
            show(upload, "uploaded");
            save(upload, R.id.button_upload_pick_directory);
            // Save was already tried on the upload screen with its own button, so the MainActivity
            // save below is skipped.
            return;
        } else {
            Device.idle(wait);
            show(activity, "end");
        }
        save(activity, R.id.button_pick_directory);
    }

    void save(android.app.Activity activity, int button) throws Exception {
        String save = System.getProperty("syncpic.save", "");
        // Does nothing unless a folder was given and the activity shows an enabled save button, so
        // a screen with nothing to save is left alone.
        if (save.isEmpty() || activity.findViewById(button) == null || !activity.findViewById(button).isEnabled()) {
            return;
        }
        new File(save).mkdirs();
        activity.findViewById(button).performClick();
        // The folder is created first so it can be offered as a document tree, the answer a folder
        // picker would give.
        answer(activity, picked(DocumentsStandIn.tree(new File(save))));
        Device.idle(3000);
        show(activity, "saved");
        System.out.println("Folder " + save + ": " + Arrays.toString(new File(save).list()));
    }

    /** An NV21 preview frame showing `image`. */
    static byte[] frame(Camera camera, BufferedImage image) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(image.getWidth(), image.getHeight());
        camera.setParameters(parameters);
        // NV21 is a full-size luma plane followed by a chroma plane half that size: a 200 by 200
        // image needs 60000 bytes, 40000 of them luma.
        byte[] frame = new byte[image.getWidth() * image.getHeight() * 3 / 2];
        // 128 is neutral chroma, so the frame is grey; only the first width times height bytes are
        // overwritten with luma below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                // Luma is the plain mean of red, green and blue: white gives 255 and pure red
                // 255,0,0 gives 85; a QR code only needs dark against light.
                frame[y * image.getWidth() + x] = (byte) (((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) / 3);
            }
        }
        return frame;
    }

    static void show(android.app.Activity activity, String name) throws Exception {
        Device.idle(200);
        View screen = Device.screen(activity);
        System.out.println("== " + name + ": " + String.join(" | ", Device.texts(screen)));
        if (activity instanceof MainActivity && name.equals("start")) {
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                System.out.println("   menu: " + menu.getItem(i).getTitle());
            }
        }
        Device.png(screen, new File(OUT, "screen-" + name + ".png"));
    }
}
