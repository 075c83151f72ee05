/*
 * Static helpers for storage paths and free space, Wi-Fi details, permission requests, opening and
 * deleting files, download bookkeeping, and drawing a QR code into an ImageView. Several methods
 * read the static list MainActivity.nodes, and none of them synchronize on it; getConfig also
 * changes the nodes it reads by clearing their mUri. Many methods catch exceptions, log them and
 * return a neutral value such as 0, false, "", -1 or null instead of throwing. generateQrCode does
 * its whole job in one method: it picks a mode and version, builds and pads the data bits, adds
 * Reed-Solomon bytes per block, interleaves the blocks, picks a mask by penalty and scales the
 * result to 200 by 200 pixels.
 */
package com.mellalor.syncpic;


import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.StringUtils;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import storage.StorageLocation;

import r8.ReedSolomonEncoder;

import t8.MaskUtil;
import t8.MatrixUtil;

/**
 * Holds only static methods and no fields of its own. Shared state comes from MainActivity.nodes
 * and from the Android services reached through the Context or Activity passed in.
 */
public final class Helper {

    /**
     * @brief Helper to get application directory
     * @param context Application context
     * @return full path of the application directory
     */
    public static String getAppDirectory(Context context) {
        File file;
        // StorageLocation.is_tmp_dir_internal picks the base directory: the app-private files
        // directory when it returns true, otherwise the external storage root. The syncpic
        // subfolder is appended to the path but not created here, so callers must create it before
        // writing.
        if (StorageLocation.is_tmp_dir_internal(context))
            file = context.getFilesDir();
        else
            file = Environment.getExternalStorageDirectory();
        return file.getAbsolutePath() + java.io.File.separator + "syncpic";
    }

    /**
     * @brief Get the total available internal memory size
     * @return size
     */
    public static long getAvailableInternalMemorySize() {
        try {
            // Measures the partition behind Environment.getDataDirectory(), which holds
            // app-private data, so the figure is free space there and not the size of the
            // partition.
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            // Free bytes are available blocks times block size; for example 1,000,000 blocks of
            // 4096 bytes give 4,096,000,000, which fits easily in a long. A failure returns 0,
            // which callers cannot tell apart from a full disk.
            return availableBlocks * blockSize;
        } catch (Exception e) {
            Log.e("_Helper", "getAvailableInternalMemorySize error:" + e.getMessage());
            return 0;
        }
    }

    /**
     * @brief check if external storage is available
     * @return boolean
     */
    public static boolean isExternalMemoryAvailable() {
        try {
            boolean mExternalStorageAvailable;
            String state = Environment.getExternalStorageState();

            // Only MEDIA_MOUNTED counts as available. Read-only mounts and removed or unmounted
            // media give false.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mExternalStorageAvailable = true;
            } else {
                mExternalStorageAvailable = false;
            }

            // Both conditions must hold, so primary storage that is not removable reports false
            // even when mounted, and getAvailableExternalMemorySize then returns 0.
            Boolean isSDSupportedDevice = Environment.isExternalStorageRemovable();
            return (isSDSupportedDevice && mExternalStorageAvailable);
        } catch (Exception e) {
            Log.e("_Helper", "externalMemoryAvailable error:" + e.getMessage());
        }
        return false;
    }

    /**
     * @brief Get the total available external memory size
     * @return total memory size
     */
    public static long getAvailableExternalMemorySize() {
        try {
            // Returns 0 both when isExternalMemoryAvailable says no and when StatFs fails.
            if (isExternalMemoryAvailable()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSizeLong();
                long availableBlocks = stat.getAvailableBlocksLong();
                return availableBlocks * blockSize;
            }
        } catch (Exception e) {
            Log.e("_Helper", "getAvailableExternalMemorySize error:" + e.getMessage());
        }
        return 0;
    }

    /**
     * @brief get the IP address of the current WIFI connection
     * @param context Application context
     * @return String format of the IP address
     */
    public static String getWifiIpAddress(Context context) {
        String wifiIpAddr = null;
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ipAddr = wm.getConnectionInfo().getIpAddress();

        // Reversing the bytes on little-endian hosts puts the first octet in the highest byte, so
        // toByteArray emits the octets in order. For example 0x0501A8C0 becomes 0xC0A80105, whose
        // bytes C0 A8 01 05 read as 192.168.1.5.
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAddr = Integer.reverseBytes(ipAddr);
        }

        // toByteArray returns the shortest two's-complement form. That is four bytes whenever the
        // first octet is 1 to 255. A first octet of 0, as in the value 0 when not connected, gives
        // fewer bytes; getByAddress rejects those and null is returned.
        byte[] ipByteArray = BigInteger.valueOf(ipAddr).toByteArray();

        try {
            wifiIpAddr = InetAddress.getByAddress(ipByteArray).getHostAddress();
            Log.d("wifiIpAddress", "ip addr: " + wifiIpAddr);
        } catch (UnknownHostException ex) {
            Log.e("wifiIpAddress", "Unable to get host address.");

        }
        return wifiIpAddr;
    }

    /**
     * @brief display a toolktip
     * @param activity The parent activity for the tooltip
     * @param message The message to be displayed in the tooltip
     */
    public static void showToast(
            final Activity activity,
            final String message
    ) {
        try {
            // runOnUiThread lets callers on background threads show a toast; when already on the
            // UI thread the runnable runs at once. The application context is used and the message
            // stays for LENGTH_LONG.
            activity.runOnUiThread(
                    new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(activity.getApplicationContext()
                                    , message
                                    , Toast.LENGTH_LONG).show();
                        }
                    });

        } catch (Exception e) {
            Log.e("displayToolstip", "displayToolstip error: " + e.getMessage());
        }
    }

    /**
     * @brief delete a file or a directory with all its content
     * @param file the file or directory to be deleted
     */
    public static void deleteRecursive(File file) {
        try {
            if (file.exists()) {
                // Children go before the directory itself because File.delete only removes empty
                // directories. Each recursive call has its own catch, so an exception on one child
                // is logged and its siblings are still tried.
                if (file.isDirectory()) {
                    File[] children = file.listFiles();
                    for (File child : children) {
                        deleteRecursive(child);
                    }
                }
                // The boolean that delete returns is ignored, so an entry that cannot be removed
                // stays without any log line.
                file.delete();
            }
        } catch (Exception e) {
            Log.e("_Helper", "deleteRecursive: " + e.getMessage());
        }
    }

    /**
     * @brief a helper function that downloads file and stores it in target location
     * @param context Application context
     * @param url download url
     * @param filename the file name
     * @return the download id, -1 on failure
     */
    public static long enqueueDownload(Context context, String url, String filename) {
        // -1 remains the result if anything below throws, for example a URL that
        // DownloadManager.Request rejects because its scheme is not HTTP or HTTPS.
        long downloadId = -1;
        try {
            Log.d("downloadFile", "filename: " + filename);
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            Uri uri = Uri.parse(url);

            DownloadManager.Request req = new DownloadManager.Request(uri);
            // Hides this download from the system Downloads app.
            req.setVisibleInDownloadsUi(false);

            File file = new File(filename);

            // Any file already at the target path is removed first, so the download starts from an
            // absent file; whether the delete succeeded is not checked.
            if (file.exists()) {
                file.delete();
            }

            // The authority is the package name plus .provider, which must match the app's
            // FileProvider. getUriForFile throws IllegalArgumentException for a path outside the
            // provider's configured roots, which ends in the catch with -1.
            req.setDestinationUri(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file));

            req.setDestinationInExternalFilesDir(context, "", "");
            // enqueue returns the id right away while the system DownloadManager carries out the
            // transfer, so completion has to be tracked separately.
            downloadId = dm.enqueue(req);

        } catch (Exception e) {
            Log.e("downloadFile", e.getMessage());
        }
        return downloadId;
    }

    /**
     * @brief get all the downloaded configurations as string, one per line
     * @return string format of the persisted configurations
     */
    public static String getConfig() {
        StringBuffer buffer = new StringBuffer();
        String config = "";

        // A null list gives an empty string, as does a list whose entries are all null.
        if (MainActivity.nodes == null) {
            return "";
        }

        for (int i = 0; i < MainActivity.nodes.size(); ++i) {
            try {
                Node _config = MainActivity.nodes.get(i);

                if (_config != null) {
                    // mUri is cleared on the shared node object, not on a copy, so it stays null
                    // in MainActivity.nodes afterwards. Gson leaves out null fields by default, so
                    // no mUri key appears in the JSON.
                    _config.mUri = null;

                    // Gson prints compact JSON by default, so each node becomes exactly one line
                    // of output.
                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    config = gson.toJson(_config);
                    // The separator goes only between entries: three nodes give JSON, newline,
                    // JSON, newline, JSON, with no trailing newline.
                    if (!buffer.toString().isEmpty())
                        buffer.append(System.lineSeparator());
                    buffer.append(config);
                }

            } catch (Exception e) {
                // A node that fails to serialize is logged and skipped; the remaining nodes still
                // appear.
                Log.e("_Helper", "getConfig:" + e.getMessage());
            }
        }
        return buffer.toString();
    }

    /**
     * @brief a null safe check if all download completes
     * @return boolean flag if all download completes
     */
    public static boolean allDownloadsFinished() {
        try {
            // A null or empty list counts as finished. Null entries are skipped, and the first
            // node whose mDownloadStatus is not DOWNLOADED gives false.
            if (MainActivity.nodes == null)
                return true;

            for (int i = 0; i < MainActivity.nodes.size(); ++i) {
                Node _config = MainActivity.nodes.get(i);
                if (_config != null) {
                    if (_config.mDownloadStatus != Node.DownloadStatus.DOWNLOADED)
                        return false;
                }
            }
            return true;

        } catch (Exception e) {
            // Any exception during the scan, for example an index out of range if the list shrinks
            // meanwhile, gives false.
            Log.e("_Helper", "error: " + e.getMessage());
        }
        return false;
    }

    /**
     * @brief check if the host is reachable
     * @param ip The host ip address
     * @return boolean flag if host is reachable
     */
    public static boolean isHostReachable(String ip) {
        boolean blReachable;
        try {
            Socket socket = new Socket();

            // A plain TCP connect to port 8080 with a 1500 ms timeout is the reachability test. It
            // blocks the calling thread, so it must run off the UI thread. Any IOException, a
            // timeout included, gives false.
            socket.connect(new InetSocketAddress(ip, 8080), 1500);

            // The socket is closed straight after connecting; no data is exchanged.
            socket.close();

            blReachable = true;

        } catch (IOException e) {
            Log.e("_Helper", "" + e.getMessage());
            blReachable = false;
        }
        return blReachable;
    }

    /**
     * @brief open a file using external application.
     * @param ctx Application context
     * @param _filePath Full path of the file to be opened
     */
    public static void openFile(Context ctx, String _filePath) {
        try {
            java.io.File file = new java.io.File(_filePath);
            // The authority is the package name plus .provider. getUriForFile throws for files
            // outside the provider's configured roots, and that is only logged.
            Uri path = FileProvider.getUriForFile(
                    ctx, ctx.getApplicationContext().getPackageName() + ".provider", file.getAbsoluteFile());

            // The MIME type comes from the provider, which FileProvider takes from the file
            // extension; it can be null for unknown extensions.
            String mimeType = ctx.getContentResolver().getType(path);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(path, mimeType);
            // The read grant lets the receiving app open the content URI without any storage
            // permission of its own. Failures such as ActivityNotFoundException, when no app
            // handles the type, are logged and not thrown.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(intent);

        } catch (Exception e) {
            Log.e("_Helper", e.getMessage());
        }
    }

    /**
     * Opens the given URI as is, with the caller's MIME type, in whatever app handles ACTION_VIEW.
     * Unlike openFile it does no FileProvider conversion, so the URI must already be readable by
     * the target app. Errors are logged and swallowed.
     */
    public static void openUriWithType(Context ctx, Uri uri, String mimType) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(intent);
        } catch (Exception e) {
            Log.e("_Helper", e.getMessage());
        }
    }

    /**
     * @brief Helper function to find a non-duplicated filename.
     * @param _targetLocation Full path to be located
     * @param _fileName Full name of the file
     * @return a non-duplicated file name.
     * */
    public static String getUniqueFileName(String _targetLocation, String _fileName) {
        try {
            String fName = "file";
            String ext = "";

            // Splits at the first dot, so a.tar.gz gives base a and extension tar.gz, and a
            // leading dot as in .env gives base NONAME and extension env. A name without a dot
            // becomes the whole base and has no extension.
            int k = _fileName.indexOf(".");
            if (k != -1) {
                if (k == 0)
                    fName = "NONAME";
                else
                    fName = _fileName.substring(0, k);

                ++k;
                ext = _fileName.substring(k);
            } else {
                fName = _fileName;
            }

            // Tries the plain name, then numbered names 1 to 299 placed before the extension:
            // photo.jpg, photo1.jpg, photo2.jpg and so on. It returns the first one with no
            // existing file in _targetLocation, and it returns only the name, not the full path.
            for (int i = 0; i < 300; ++i) {
                StringBuffer fnBuf = new StringBuffer();

                fnBuf.append(fName);

                if (i > 0)
                    fnBuf.append("" + i);

                if (!ext.isEmpty())
                    fnBuf.append("." + ext);

                String filePathName = _targetLocation + File.separator + fnBuf;

                File f = new File(filePathName);

                if (!f.exists())
                    return fnBuf.toString();
            }
            // After 300 taken names a fixed name is returned, and that name is not checked for
            // existence.
            return "filenameduplicated";

        } catch (Exception oe) {
            // Any exception, such as a null _fileName, returns _fileName unchanged.
            return _fileName;
        }
    }

    /**
     * @brief Reuqest for location permission from system for retriving wifi sssid
     * @param _activity Parent activyt of the caller
     * @return boolean indicating if permission obtained
     * */
    public static boolean checkLocationPermission(Activity _activity) {
        try {
            // Both coarse and fine location must be granted. If either is missing, both are
            // requested with request code 2 and false is returned at once. The user's answer
            // arrives later in the activity's onRequestPermissionsResult, so callers must check
            // again after that.
            if (!((ContextCompat.checkSelfPermission(_activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(_activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {

                ActivityCompat.requestPermissions(_activity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        2);
                return false;
            } else
                return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @brief Request the camera permission from the system for scanning QR codes
     * @param _activity Parent activity of the caller
     * @return 0 while the permission is not granted yet, 1 once it is
     * */
    public static int checkCameraPermission(Activity _activity) {
        // Returns 1 only when CAMERA is already granted. Otherwise it starts a request with code 3
        // and returns 0 without waiting, so a grant only shows on a later call or in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(_activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            return 1;
        ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.CAMERA}, 3);
        return 0;
    }

    /**
     * @brief Count the number of a certain type of media
     * @param _fileType Media type
     * @return number of media type
     * */
    public static int countFilesOfType(Node.FileType _fileType) {
        int count = 0;
        // A null list gives 0. Otherwise it counts the nodes whose mFileType is the given enum
        // constant.
        if (MainActivity.nodes == null)
            return 0;

        for (int i = 0; i < MainActivity.nodes.size(); ++i)
            if (MainActivity.nodes.get(i).mFileType == _fileType)
                ++count;
        return count;
    }

    /**
     * @brief Clean up temp files that generated in the configuration pages.
     * */
    public static void deleteTempFiles(Context _ctx) {
        try {
            // Only nodes with a non-null mTmpLocation that still exists on disk are touched. Any
            // exception ends the loop silently, leaving later temp files in place.
            if (MainActivity.nodes == null)
                return;

            if (!MainActivity.nodes.isEmpty()) {
                for (int i = 0; i < MainActivity.nodes.size(); ++i) {

                    String tmpPathName = MainActivity.nodes.get(i).mTmpLocation;

                    if (tmpPathName != null) {
                        File f = new File(tmpPathName);

                        if (f.exists()) {
                            f.delete();

                            // Only PICTURE temp files are rescanned after deletion, so the media
                            // store can update its entry for a file that is gone; other types get
                            // no scan.
                            if (MainActivity.nodes.get(i).mFileType == Node.FileType.PICTURE) {
                                MediaScannerConnection.scanFile(_ctx,
                                        new String[]{f.toString()}, null, null);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * @brief Convert bytes into different units
     * @param bytes the value to be converted
     * @return formatted string
     * */
    public static String formatSize(long bytes) {

        // Up to and including 1024 the raw byte count is returned with no unit, so 1024 gives 1024
        // and 1025 gives 1K.
        if (bytes <= 1024)
            return String.valueOf(bytes);

        // Integer division truncates, so 1536 bytes give 1K.
        long k = bytes / 1024;

        if (k < 1024) {
            return String.format("%dK", k);
        }

        // Megabytes are computed as a float from the truncated kilobyte count: 5,000,000 bytes
        // give k = 4882 and m = 4.767..., printed as 4.77M. String.format uses the default locale,
        // so the decimal separator can be a comma.
        float m = k * 1.0f / 1024.0f;

        if (m < 1024f)
            return String.format("%.2fM", m);
        else {
            // Reached from 1024 megabytes up. For example 3,000,000,000 bytes give k = 2929687, m
            // = 2861.02 and g = 2.794, printed as 2.79G.
            float g = m * 1.0f / 1024.0f;
            return String.format("%.2fG", g);
        }
    }

    /**
     * @brief Get WIFI SSID
     * @param activity parent activity
     * @return WIFI SSID
     * */
    public static String getWifiName(Activity activity) {
        try {
            // The SSID needs location permission. Without it, a request is started and an empty
            // string is returned, so the SSID only becomes available on a later call after the
            // user grants it.
            if (!checkLocationPermission(activity))
                return "";

            WifiManager wifiMgr = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr.isWifiEnabled()) { //Wi-Fi adapter is ON

                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                if (wifiInfo != null) {
                    // The supplicant state is mapped to a DetailedState, and only CONNECTED and
                    // OBTAINING_IPADDR count. An adapter that is scanning or disconnected gives an
                    // empty string.
                    NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());

                    if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                        String ssid = wifiInfo.getSSID();

                        // The SSID may come wrapped in quotation marks,
                        // so we check for their presence and remove them
                        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                            // For example, the quoted form of Home becomes Home.
                            ssid = ssid.substring(1, ssid.length() - 1);
                        }

                        Log.d("getWifiName", "getWifiName is: " + ssid);
                        return ssid;
                    }
                }
            }
        } catch (Exception e) {
            // Every failure path, including a missing Wi-Fi service, ends in an empty string
            // rather than null.
            Log.e("_Helper", "getWifiName: ", e);
        }
        return "";
    }

    /**
     * @brief Generate QRCode
     * @param contents The content of QR code
     * @param qrIv The target imageview holds the qrcode image
     * @return void
     * */
    public static void generateQrCode(String contents, ImageView qrIv) throws WriterException {

        // With this one hint, the lookups below resolve to error correction level L, margin 4, no
        // GS1 prefix, no compact mode, the UTF-8 charset, an automatically chosen version and a
        // mask picked by penalty.
        Hashtable<EncodeHintType, String> hints = new Hashtable<>();

        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        // Empty contents are rejected before any encoding, with IllegalArgumentException rather
        // than WriterException, so callers that catch only WriterException still receive it.
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        EncodeHintType hintKey = EncodeHintType.ERROR_CORRECTION;

        // Default error correction level
        ErrorCorrectionLevel ecLevel = hints.containsKey(hintKey) ? ErrorCorrectionLevel.valueOf(hints.get(hintKey).toString())
                : ErrorCorrectionLevel.L;
        hintKey = EncodeHintType.MARGIN;

        // Default quiet zone margin is 4
        int margin = hints.containsKey(hintKey) ? Integer.parseInt(hints.get(hintKey).toString())
                : 4;
        EncodeHintType hintKey2;
        final int[] versions = t8.c_2.a;
        // BYTE is the mode used for contents that fail the numeric and alphanumeric checks below.
        // It is also the one mode for which the character count and the ECI header are handled
        // differently.
        final s8.a_2 versionEncoding = s8.a_2.BYTE;

        // Check gs1Format
        hintKey = EncodeHintType.GS1_FORMAT;
        final boolean gs1Format = hints.containsKey(hintKey) && Boolean.parseBoolean(hints.get(hintKey).toString());

        // Check QR Compact
        hintKey2 = EncodeHintType.QR_COMPACT;
        final boolean isQRCompact = hints.containsKey(hintKey2) && Boolean.parseBoolean(hints.get(hintKey2).toString());

        // Determine the character encoding
        final Charset defaultVersionEncoding = t8.c_2.b;

        final Charset versionEncoding2;
        hintKey2 = EncodeHintType.CHARACTER_SET;
        // True whenever a charset hint exists, even if it equals the default charset; it later
        // decides whether an ECI header is tried.
        final boolean hasVersionEncoding = hints.containsKey(hintKey2);
        if (hasVersionEncoding) {
            versionEncoding2 = Charset.forName(hints.get(hintKey2).toString());
        } else {
            versionEncoding2 = defaultVersionEncoding;
        }

        final q8.a_2 dataBits;
        final s8.b_2 version;
        if (isQRCompact) {
            // Try the three smallest versions and keep the one with the smallest encoding
            final Charset versionEncoding3 = versionEncoding2.equals(defaultVersionEncoding) ? null : versionEncoding2;
            t8.d_2 generator = new t8.d_2(contents, versionEncoding3, gs1Format, ecLevel);
            final s8.b_2[] vers = {t8.d_2.e(1),
                    t8.d_2.e(2), t8.d_2.e(3)};
            final t8.d_2.b_2[] results = {
                    generator.d(vers[0]),
                    generator.d(vers[1]),
                    generator.d(vers[2])};
            int minSizeVersion = -1;
            int minSize = Integer.MAX_VALUE;
            // Of the three candidates, the one with the fewest bits that also passes t8.c_2.f for
            // its version wins. Strict less-than keeps the earliest on ties, and if none passes a
            // WriterException is thrown.
            for (int i = 0; i < 3; i++) {
                final t8.d_2.b_2 intermediateResult = results[i];
                final int currentSize = intermediateResult.a(intermediateResult.b);
                final boolean fit = t8.c_2.f(currentSize, vers[i], generator.d);
                if (fit && currentSize < minSize) {
                    minSize = currentSize;
                    minSizeVersion = i;
                }
            }
            if (minSizeVersion < 0) {
                throw new WriterException("Data too big for any version");
            }
            final t8.d_2.b_2 betterResult = results[minSizeVersion];
            dataBits = new q8.a_2();
            // Each segment writes its 4-bit mode value. A non-empty segment then writes a count
            // whose width comes from segment.a.e. After that comes either the 8-bit value of an
            // ECI segment, or the text from contents at offset segment.b with length segment.d,
            // encoded in that segment's charset.
            for (t8.d_2.b_2.a_2 segment : betterResult.a) {
                dataBits.d(segment.a.t, 4);
                if (segment.d > 0) {
                    dataBits.d(segment.a(), segment.a.e(segment.this$1.b));
                }
                if (segment.a == s8.a_2.ECI) {
                    q8.c_2 parser = segment.this$1.this$0.c;
                    int ordinal = segment.c;
                    q8.b_2 eci = q8.b_2.v.get(
                            parser.a[ordinal].charset().name());
                    dataBits.d(eci.s[0], 8);
                } else if (segment.d > 0) {
                    String substring = segment.this$1.this$0.a.substring(
                            segment.b, segment.b + segment.d);
                    s8.a_2 obj3 = segment.a;
                    q8.c_2 parser2 = segment.this$1.this$0.c;
                    int ordinal2 = segment.c;
                    t8.c_2.a(substring, obj3, dataBits,
                            parser2.a[ordinal2].charset());
                }
            }

            version = betterResult.b;
        } else {
            final s8.a_2 mode;
            // KANJI is chosen only for the Shift_JIS charset and contents that t8.c_2.e accepts;
            // everything else goes through the character scan.
            if (StringUtils.SHIFT_JIS_CHARSET.equals(
                    versionEncoding2) && t8.c_2.e(contents)) {
                mode = s8.a_2.KANJI;
            } else {
                boolean hasNumeric = false;
                boolean hasAlphanumeric = false;
                boolean hasOther = false;
                // The scan stops at the first character that is neither a digit nor accepted by
                // t8.c_2.d. The most general class seen decides the mode: such a character gives
                // versionEncoding, otherwise any t8.c_2.d match gives ALPHANUMERIC, and all digits
                // give NUMERIC. For example 0123456789 gives NUMERIC.
                for (int i = 0; i < contents.length(); ++i) {
                    final char c = contents.charAt(i);
                    if (c >= '0' && c <= '9') {
                        hasNumeric = true;
                    } else if (t8.c_2.d(c) != -1) {
                        hasAlphanumeric = true;
                    } else {
                        hasOther = true;
                        break;
                    }
                }
                if (hasOther) {
                    mode = versionEncoding;
                } else if (hasAlphanumeric) {
                    mode = s8.a_2.ALPHANUMERIC;
                } else if (hasNumeric) {
                    mode = s8.a_2.NUMERIC;
                } else {
                    mode = versionEncoding;
                }
            }

            final q8.a_2 headerBits = new q8.a_2();

            // Append ECI segment if applicable
            if (mode == versionEncoding && hasVersionEncoding) {
                final q8.b_2 eci = q8.b_2.v.get(versionEncoding2.name());
                if (eci != null) {
                    headerBits.d(7, 4);
                    headerBits.d(eci.s[0], 8);
                }
            }

            // GS1 formatted codes are prefixed with a FNC1 in first position mode header
            if (gs1Format) {
                headerBits.d(5, 4);
            }

            // Write the mode marker
            headerBits.d(mode.t, 4);

            // Collect data within the main segment, separately, to count its size if needed. Don't add it to
            // main payload yet.
            final q8.a_2 dataBitsLocal = new q8.a_2();
            t8.c_2.a(contents, mode, dataBitsLocal, versionEncoding2);

            hintKey = EncodeHintType.QR_VERSION;

            // A requested version is used as given. If the needed bits do not fit it at the chosen
            // level, WriterException is thrown rather than moving to a larger version.
            if (hints.containsKey(hintKey)) {
                final int requestedVersion = Integer.parseInt(hints.get(hintKey).toString());
                version = s8.b_2.b(requestedVersion);
                final int numBitsNeeded = t8.c_2.b(
                        mode, headerBits, dataBitsLocal, version);
                if (!t8.c_2.f(numBitsNeeded, version, ecLevel)) {
                    throw new WriterException("Data too big for requested version");
                }
            } else {
                // Estimate with version 1 first, then recalculate with the provisional version
                final s8.b_2 provisionalVersion = t8.c_2.c(t8.c_2.b(
                        mode, headerBits, dataBitsLocal, s8.b_2
                                .b(1)), ecLevel);
                // The second pass is needed because the bit count depends on the version through
                // the width of the count field, mode.e(version) below. An estimate made with
                // version 1 can therefore be too small for the version it leads to.
                version = t8.c_2.c(t8.c_2.b(
                        mode, headerBits, dataBitsLocal, provisionalVersion), ecLevel);
            }

            dataBits = new q8.a_2();
            dataBits.c(headerBits);
            // In versionEncoding mode the count comes from dataBitsLocal.g(), because in UTF-8 a
            // character such as é takes two bytes and the encoded length differs from the String
            // length. In the other modes the count is contents.length().
            int numLetters = mode == versionEncoding
                    ? dataBitsLocal.g()
                    : contents.length();
            final int numBitsCharCount = mode.e(version);
            // The count must fit its field: with an 8-bit field 255 is the largest allowed count,
            // and 256 throws.
            if (numLetters >= (1 << numBitsCharCount)) {
                throw new WriterException(numLetters + " is bigger than " + ((1 << numBitsCharCount) - 1));
            }
            // dataBits now holds the header, then this count, and the encoded data follows next.
            dataBits.d(numLetters, numBitsCharCount);

            dataBits.c(dataBitsLocal);
        }

        // The block layout for this version at this level, selected by ecLevel.ordinal().
        final s8.b_2.b_3 ecBlocks = version.b[ecLevel.ordinal()];

        int numBlocks = 0;

        final int totalNumBytes = version.c;

        final int actualNumEcBytes = ecBlocks.a;

        for (s8.b_2.a_2 ecBlock : ecBlocks.b) {
            numBlocks += ecBlock.a;
        }

        // ecBlocks.a is multiplied by the block count, so it is the number of error-correction
        // bytes per block. For example, 100 total bytes in 4 blocks with 5 each leave 80 data
        // bytes, which is 640 bits.
        final int numDataBytes = totalNumBytes - actualNumEcBytes * numBlocks;
        final int numDataBits = numDataBytes * 8;

        if (dataBits.t > numDataBits) {
            throw new WriterException("data bits cannot fit in the QR Code"
                    + dataBits.t + " > " + numDataBits);
        }
        // Up to four zero bits end the data, fewer when capacity runs out; then zeros pad to the
        // next byte boundary.
        for (int i = 0; i < 4 && dataBits.t < numDataBits; ++i) {
            dataBits.a(false);
        }

        if ((dataBits.t & 0x7) > 0) {
            for (int numBitsToAppend = 8
                         - (dataBits.t & 0x7); numBitsToAppend > 0; --numBitsToAppend) {
                dataBits.a(false);
            }
        }

        // Remaining data bytes are filled with 0xEC and 0x11 in turn, starting with 0xEC. With 152
        // bits of capacity, 100 bits get four zeros to reach 104, a byte boundary, and then six
        // pad bytes EC 11 EC 11 EC 11 bring it to 152.
        final int numPaddingBytes = numDataBytes - dataBits.g();
        for (int i = 0; i < numPaddingBytes; i++) {
            final int padding = (i & 1) == 0 ? 0xEC : 0x11;
            dataBits.d(padding, 8);
        }

        if (dataBits.t != numDataBits) {
            throw new WriterException("Bits size does not equal capacity");
        }


        int numTotalRSBlocks = 0;

        final int numTotalBytes = version.c;
        for (final s8.b_2.a_2 ecBlockLocal : ecBlocks.b) {
            numTotalRSBlocks += ecBlockLocal.a;
        }
        if (dataBits.g() != numDataBytes) {
            throw new WriterException("Number of bits and data bytes does not match");
        }

        int maxNumDataBytes = 0;
        int maxNumEcBytes = 0;
        final ArrayList<t8.a_2> blocks = new ArrayList<>(numTotalRSBlocks);

        // Split the data into blocks and compute the error correction bytes of each block
        int dataBytesOffset = 0;
        int blockId = 0;
        while (blockId < numTotalRSBlocks) {
            int[] numDataBytesInBlock = new int[1];
            int[] numEcBytesInBlock = new int[1];

            if (blockId >= numTotalRSBlocks) {
                throw new WriterException("Block ID too large");
            }
            // Blocks fall into two groups. The first group has total divided by blocks bytes each;
            // the last total-mod-blocks blocks are one byte longer, and all share one EC count.
            // For example, 134 total bytes, 4 blocks and 86 data bytes give two blocks of 21 data
            // plus 12 EC and two blocks of 22 plus 12, which sum to 134.
            int numRsBlocksInGroup2 = numTotalBytes % numTotalRSBlocks;
            int numRsBlocksInGroup1 = numTotalRSBlocks - numRsBlocksInGroup2;
            int numTotalBytesInGroup1 = numTotalBytes / numTotalRSBlocks;
            int numDataBytesInGroup1 = numDataBytes / numTotalRSBlocks;
            int numDataBytesInGroup2 = numDataBytesInGroup1 + 1;
            int numEcBytesInGroup1 = numTotalBytesInGroup1 - numDataBytesInGroup1;
            int numEcBytesInGroup2 = numTotalBytesInGroup1 + 1 - numDataBytesInGroup2;
            // These checks throw when the layout cannot be split into two groups with a shared EC
            // count and the right total.
            if (numEcBytesInGroup1 != numEcBytesInGroup2) {
                throw new WriterException("EC bytes mismatch");
            }
            if (numTotalRSBlocks != numRsBlocksInGroup1 + numRsBlocksInGroup2) {
                throw new WriterException("RS blocks mismatch");
            }
            if (numTotalBytes != (numDataBytesInGroup2 + numEcBytesInGroup2) * numRsBlocksInGroup2
                    + (numDataBytesInGroup1 + numEcBytesInGroup1) * numRsBlocksInGroup1) {
                throw new WriterException("Total bytes mismatch");
            }
            if (blockId < numRsBlocksInGroup1) {
                numDataBytesInBlock[0] = numDataBytesInGroup1;
                numEcBytesInBlock[0] = numEcBytesInGroup1;
            } else {
                numDataBytesInBlock[0] = numDataBytesInGroup2;
                numEcBytesInBlock[0] = numEcBytesInGroup2;
            }

            final int size = numDataBytesInBlock[0];
            final byte[] dataBytes = new byte[size];
            // The block's data bytes are read from dataBits starting dataBytesOffset bytes in,
            // most significant bit first, so the block's first bit becomes bit 7 of its first
            // byte.
            int bitOffset = dataBytesOffset * 8;
            for (int i = 0; i < size; i++) {
                int theByte = 0;
                for (int bit = 0; bit < 8; bit++) {
                    if (dataBits.f(bitOffset)) {
                        theByte |= 1 << (7 - bit);
                    }
                    bitOffset++;
                }
                dataBytes[i] = (byte) theByte;
            }

            final int numEcBytes = numEcBytesInBlock[0];
            final int totalBlockBytes = size + numEcBytes;
            final int[] toEncode = new int[totalBlockBytes];
            for (int i = 0; i < size; i++) {
                toEncode[i] = dataBytes[i] & 0xff;
            }

            // Reed-Solomon encoding
            r8.a_2 field = r8.a_2.g;
            ReedSolomonEncoder rsEncoder = new ReedSolomonEncoder(field);
            if (numEcBytes == 0) {
                throw new IllegalArgumentException("No error correction bytes");
            }
            final int dataBytesCount = totalBlockBytes - numEcBytes;
            if (dataBytesCount <= 0) {
                throw new IllegalArgumentException("No data bytes provided");
            }
            // The list rsEncoder.u is indexed by degree, and index numEcBytes is read below as the
            // generator. When that index is missing, the list is extended up to it. Each new entry
            // is the previous one multiplied by a two-term factor whose second coefficient is
            // generatorField.a at degree - 1 + generatorField.f; coefficient products come from
            // lastGenerator.a.a and are summed with XOR.
            if (numEcBytes >= ((List) rsEncoder.u).size()) {
                List cachedGenerators = (List) rsEncoder.u;
                r8.b_2 lastGenerator = (r8.b_2) cachedGenerators.get(cachedGenerators.size() - 1);
                for (int degree = ((List) rsEncoder.u).size(); degree <= numEcBytes; degree++) {
                    r8.a_2 generatorField = (r8.a_2) rsEncoder.t;
                    int[] factorCoefficients = new int[2];
                    factorCoefficients[0] = 1;
                    factorCoefficients[1] = generatorField.a[degree - 1 + generatorField.f];
                    r8.b_2 factor = new r8.b_2(generatorField, factorCoefficients);
                    if (!lastGenerator.a.equals(generatorField)) {
                        throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
                    }
                    // When either polynomial reports c() as true, the result becomes
                    // lastGenerator.a.c instead of being multiplied out.
                    if (!lastGenerator.c() && !factor.c()) {
                        int[] lastCoefficients = lastGenerator.b;
                        int lastLength = lastCoefficients.length;
                        int[] factorCoefficients2 = factor.b;
                        int factorLength = factorCoefficients2.length;
                        int[] product = new int[lastLength + factorLength - 1];
                        for (int i = 0; i < lastLength; i++) {
                            int coefficient = lastCoefficients[i];
                            for (int j = 0; j < factorLength; j++) {
                                int index = i + j;
                                int previous = product[index];
                                product[index] = lastGenerator.a.a(coefficient, factorCoefficients2[j]) ^ previous;
                            }
                        }
                        r8.a_2 productField = lastGenerator.a;
                        lastGenerator = new r8.b_2(productField, product);
                    } else {
                        lastGenerator = lastGenerator.a.c;
                    }
                    ((List) rsEncoder.u).add(lastGenerator);
                }
            }
            r8.b_2 generatorPoly = (r8.b_2) ((List) rsEncoder.u).get(numEcBytes);
            int[] infoCoefficients = new int[dataBytesCount];
            System.arraycopy(toEncode, 0, infoCoefficients, 0, dataBytesCount);
            r8.a_2 infoField = (r8.a_2) rsEncoder.t;
            // info is the data polynomial shifted up by numEcBytes degrees. The remainder of
            // dividing it by the generator becomes this block's EC bytes.
            r8.b_2 info = new r8.b_2(infoField, infoCoefficients).d(numEcBytes, 1);
            if (!info.a.equals(generatorPoly.a)) {
                throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
            }
            if (generatorPoly.c()) {
                throw new IllegalArgumentException("Divide by 0");
            }
            r8.b_2 quotient = info.a.c;
            int denominatorLeadingTerm = generatorPoly.b(generatorPoly.b.length - 1);
            r8.a_2 divisionField = info.a;
            if (denominatorLeadingTerm == 0) {
                throw new ArithmeticException();
            }
            // The inverse of the generator's leading coefficient is read once from the field's
            // tables and reused in every division step.
            int inverseDenominatorLeadingTerm =
                    divisionField.a[divisionField.d - divisionField.b[denominatorLeadingTerm] - 1];
            r8.b_2 remainder;
            r8.b_2 term;
            // Long division: each round scales the generator by the remainder's leading
            // coefficient times that inverse, shifts it by the degree difference and combines it
            // into the remainder. This runs until the remainder's degree drops below the
            // generator's or it reports c() as true. The quotient is accumulated, but only the
            // remainder is used.
            for (remainder = info; remainder.b.length - 1 >= generatorPoly.b.length - 1 && !remainder.c();
                 remainder = remainder.a(term)) {
                int[] remainderCoefficients = remainder.b;
                int degreeDifference = remainderCoefficients.length - 1 - (generatorPoly.b.length - 1);
                int scale = info.a.a(remainder.b(remainderCoefficients.length - 1), inverseDenominatorLeadingTerm);
                term = generatorPoly.d(degreeDifference, scale);
                r8.a_2 quotientField = info.a;
                if (degreeDifference < 0) {
                    throw new IllegalArgumentException();
                }
                r8.b_2 iterationQuotient;
                if (scale == 0) {
                    iterationQuotient = quotientField.c;
                } else {
                    int[] monomial = new int[degreeDifference + 1];
                    monomial[0] = scale;
                    iterationQuotient = new r8.b_2(quotientField, monomial);
                }
                quotient = quotient.a(iterationQuotient);
            }
            r8.b_2[] quotientAndRemainder = {quotient, remainder};
            int[] ecCoefficients = quotientAndRemainder[1].b;
            // A remainder shorter than numEcBytes gets leading zeros; for example, 10 EC bytes and
            // an 8-coefficient remainder put two zeros before it.
            int numZeroCoefficients = numEcBytes - ecCoefficients.length;
            for (int i = 0; i < numZeroCoefficients; i++) {
                toEncode[dataBytesCount + i] = 0;
            }
            System.arraycopy(ecCoefficients, 0, toEncode, dataBytesCount + numZeroCoefficients, ecCoefficients.length);

            final byte[] ecBytes = new byte[numEcBytes];
            for (int i = 0; i < numEcBytes; i++) {
                ecBytes[i] = (byte) toEncode[size + i];
            }
            blocks.add(new t8.a_2(dataBytes, ecBytes));

            // The largest block sizes bound the interleaving loops below.
            maxNumDataBytes = Math.max(maxNumDataBytes, size);
            maxNumEcBytes = Math.max(maxNumEcBytes, numEcBytes);
            dataBytesOffset += numDataBytesInBlock[0];
            blockId++;
        }
        // After the loop, every data byte must have gone to exactly one block.
        if (numDataBytes != dataBytesOffset) {
            throw new WriterException("Data bytes does not match offset");
        }

        final q8.a_2 result = new q8.a_2();

        // First, place data blocks.
        for (int i = 0; i < maxNumDataBytes; ++i) {
            for (t8.a_2 block : blocks) {
                final byte[] dataBuf = block.a;
                if (i < dataBuf.length) {
                    result.d(dataBuf[i], 8);
                }
            }
        }
        // Then, place error correction blocks.
        for (int i = 0; i < maxNumEcBytes; ++i) {
            for (t8.a_2 block : blocks) {
                final byte[] ecBuf = block.b;
                if (i < ecBuf.length) {
                    result.d(ecBuf[i], 8);
                }
            }
        }
        if (numTotalBytes != result.g()) { // Should be same.
            throw new WriterException("Interleaving error: " + numTotalBytes + " and " + result.g() + " differ.");
        }

        // The side grows by 4 modules per step of version.a on top of 17, so a version.a of 1
        // gives 21 and 2 gives 25.
        final int matrixWidth = version.a * 4 + 17;
        final ByteMatrix matrix = new ByteMatrix(matrixWidth, matrixWidth);

        int maskPattern = -1;

        hintKey = EncodeHintType.QR_MASK_PATTERN;
        if (hints.containsKey(hintKey)) {
            int hintedMaskPattern = Integer.parseInt(hints.get(hintKey).toString());
            // A hinted mask is used only when it lies in 0 to 7; any other value falls back to the
            // search.
            if (hintedMaskPattern >= 0 && hintedMaskPattern < 8) {
                maskPattern = hintedMaskPattern;
            }
        }

        if (maskPattern == -1) {
            int minPenalty = Integer.MAX_VALUE;

            // Choose the mask pattern with the lowest penalty
            for (int i = 0; i < 8; i++) {
                // Each of the 8 patterns builds the full matrix into the same ByteMatrix, which
                // every trial overwrites. The rule-1 penalty is summed over both directions via
                // MaskUtil.
                MatrixUtil.buildMatrix(result, ecLevel, version, i, matrix);
                final int horizontalPenalty = MaskUtil.applyMaskPenaltyRule1Internal(matrix, true);
                int penalty = MaskUtil.applyMaskPenaltyRule1Internal(matrix, false) + horizontalPenalty;

                byte[][] cells = matrix.getArray();
                int width = matrix.getWidth();
                int height = matrix.getHeight();

                // 2x2 blocks of the same color
                int sameColorBlocks = 0;
                // Every 2x2 square of one color adds 3, overlapping squares included, so a 3x3
                // all-dark area holds four such squares and adds 12.
                for (int y = 0; y < height - 1; y++) {
                    byte[] row = cells[y];
                    for (int x = 0; x < width - 1; x++) {
                        byte value = row[x];
                        if (value == row[x + 1] && value == cells[y + 1][x] && value == cells[y + 1][x + 1]) {
                            sameColorBlocks++;
                        }
                    }
                }
                penalty = sameColorBlocks * 3 + penalty;

                // Finder-like patterns
                int finderPatterns = 0;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        byte[] row = cells[y];
                        // A 1 0 1 1 1 0 1 run in a row counts 40 when the four cells before it, or
                        // the four after it, are all light; the vertical check below does the same
                        // through MaskUtil.isWhiteVertical. Rows and columns count separately, so
                        // one spot can add 80.
                        if (x + 6 < width && row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1 && row[x + 3] == 1
                                && row[x + 4] == 1 && row[x + 5] == 0 && row[x + 6] == 1) {
                            boolean whiteBefore = false;
                            int beforeFrom = x - 4;
                            if (beforeFrom >= 0 && row.length >= x) {
                                whiteBefore = true;
                                for (int k = beforeFrom; k < x; k++) {
                                    if (row[k] == 1) {
                                        whiteBefore = false;
                                        break;
                                    }
                                }
                            }
                            if (whiteBefore) {
                                finderPatterns++;
                            } else {
                                boolean whiteAfter = false;
                                int afterFrom = x + 7;
                                int afterTo = x + 11;
                                if (afterFrom >= 0 && row.length >= afterTo) {
                                    whiteAfter = true;
                                    for (int k = afterFrom; k < afterTo; k++) {
                                        if (row[k] == 1) {
                                            whiteAfter = false;
                                            break;
                                        }
                                    }
                                }
                                if (whiteAfter) {
                                    finderPatterns++;
                                }
                            }
                        }
                        if (y + 6 < height && cells[y][x] == 1 && cells[y + 1][x] == 0 && cells[y + 2][x] == 1
                                && cells[y + 3][x] == 1 && cells[y + 4][x] == 1 && cells[y + 5][x] == 0
                                && cells[y + 6][x] == 1
                                && (MaskUtil.isWhiteVertical(cells, x, y - 4, y) || MaskUtil.isWhiteVertical(cells, x, y + 7, y + 11))) {
                            finderPatterns++;
                        }
                    }
                }
                penalty = finderPatterns * 40 + penalty;

                // Balance of dark and light cells
                int numDarkCells = 0;
                for (int y = 0; y < height; y++) {
                    byte[] row = cells[y];
                    for (int x = 0; x < width; x++) {
                        if (row[x] == 1) {
                            numDarkCells++;
                        }
                    }
                }
                int numTotalCells = matrix.getHeight() * matrix.getWidth();
                // Balance penalty: the distance from half dark, in whole steps of 5 percent, times
                // 10. For 441 cells, 200 dark gives 41 * 10 / 441 = 0, while 260 dark gives 790 /
                // 441 = 1, which adds 10.
                int totalPenalty = Math.abs(numDarkCells * 2 - numTotalCells) * 10 / numTotalCells * 10 + penalty;

                // Strict less-than keeps the lowest pattern index when penalties tie.
                if (totalPenalty < minPenalty) {
                    maskPattern = i;
                    minPenalty = totalPenalty;
                }
            }
        }

        // Build the final matrix with the chosen mask pattern
        MatrixUtil.buildMatrix(result, ecLevel, version, maskPattern, matrix);

        // The matrix above is rebuilt with the chosen pattern because the search loop left the
        // last trial in it.
        final int inputWidth = matrix.getWidth();
        final int inputHeight = matrix.getHeight();
        final int qrWidth = inputWidth + margin * 2;
        final int qrHeight = inputHeight + margin * 2;
        // Each side is at least 200 pixels, and each module becomes a whole number of pixels
        // square; the quiet zone comes from the leftover space. Version 1: 21 modules plus 2 * 4
        // margin gives 29, multiple = 200 / 29 = 6, and padding = (200 - 126) / 2 = 37 on each
        // side.
        final int outputWidth = Math.max(200, qrWidth);
        final int outputHeight = Math.max(200, qrHeight);
        final int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
        final int leftPadding = (outputWidth - inputWidth * multiple) / 2;
        int topPadding = (outputHeight - inputHeight * multiple) / 2;
        if (outputWidth < 1 || outputHeight < 1) {
            throw new IllegalArgumentException(
                    "Both dimensions must be greater than 0");
        }

        // Scale the matrix into a bit field, 32 pixels per int
        final int rowSize = (outputWidth + 31) / 32;
        // Each output row uses rowSize ints of 32 pixels, with pixel x at bit x & 31 of word x /
        // 32. For 200 pixels rowSize is 7, leaving 24 unused bits per row.
        final int[] bits = new int[rowSize * outputHeight];
        int inputY = 0;
        while (inputY < inputHeight) {
            int inputX = 0;
            int outputX = leftPadding;
            while (inputX < inputWidth) {
                // Each dark module fills a multiple-by-multiple square at (outputX, topPadding).
                // topPadding serves as the current output row and moves down by multiple after
                // each module row.
                if (matrix.get(inputX, inputY) == 1) {
                    if (topPadding < 0 || outputX < 0) {
                        throw new IllegalArgumentException("Left and top must be nonnegative");
                    }
                    if (multiple < 1) {
                        throw new IllegalArgumentException("Height and width must be at least 1");
                    }
                    int right = multiple + outputX;
                    int bottom = multiple + topPadding;
                    if (bottom > outputHeight || right > outputWidth) {
                        throw new IllegalArgumentException("The region must fit inside the matrix");
                    }
                    for (int y = topPadding; y < bottom; y++) {
                        int offset = rowSize * y;
                        for (int x = outputX; x < right; x++) {
                            bits[x / 32 + offset] |= 1 << (x & 0x1f);
                        }
                    }
                }
                ++inputX;
                outputX += multiple;
            }
            ++inputY;
            topPadding += multiple;
        }

        // The bitmap is fixed at 200 by 200 and reads bit (x, y) from the packed words: set bits
        // become opaque black, the rest opaque white.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                boolean bit = (bits[x / 32 + y * rowSize] >>> (x & 0x1f) & 1) != 0;
                bitmap.setPixel(x, y, bit ? 0xFF000000 : 0xFFFFFFFF);
            }
        }

        if (bitmap == null) throw new WriterException("generate image error");
        // setImageBitmap changes a View, so this method must be called on the UI thread.
        qrIv.setImageBitmap(bitmap);
    }
}
