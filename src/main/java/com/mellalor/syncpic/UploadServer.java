/*
 * Runs a NanoHTTPD server on port 8080 that shares the files listed in the static
 * MainActivity.nodes and takes uploads from a browser. For a POST, the multipart body is parsed
 * into temp files, and each one is copied into rootDir/cache and wrapped in a Node. The old and
 * new nodes then go to UploadUiRunnable on the UI thread, which replaces MainActivity.nodes. For a
 * GET, /config returns Helper.getConfig, /upload returns the "jquery" asset as the page, and /all
 * streams a zip of every node, built once at rootDir/all.zip. Any other path is served only if
 * rootDir plus the path equals a node's mTmpLocation. deleteZipFile removes the cached zip so the
 * next /all builds it again.
 */
package com.mellalor.syncpic;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import client.UploadDoneListener;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UploadServer extends NanoHTTPD {
    public String logTag = "_WebServer";
    public UploadDoneListener activity = null;
    /**
     * Static, so each new server overwrites the value for every instance.
     */
    public static String rootDir;
    public String zipPath = null;

    //-------------------------------------------------------------------------------------------
    public UploadServer(String rootDir, UploadDoneListener activity) {
        // Binds to fixed port 8080; as with any NanoHTTPD, nothing listens until start() is
        // called.
        super(8080);
        this.activity = activity;

        UploadServer.rootDir = rootDir;
        zipPath = rootDir + File.separator + "all.zip";
        File dir = new File(rootDir);
        // Creates rootDir up front so the cache folder and all.zip can be written under it.
        if ( !dir.exists() ) {
            dir.mkdirs();
        }
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public Response serve(IHTTPSession input) {
        if ( input == null ) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "error");
        }

        if ( input.getMethod() == Method.POST ) { // post
            Vector<Node> newList = new Vector<Node>();
            Map<String, String> files;
            try {
                files = new HashMap<String, String>();
                // parseBody fills this map with form field names mapped to the temp file paths
                // where NanoHTTPD stored each uploaded part.
                input.parseBody(files);
            } catch (IOException e) {
                try {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: IOException ");
                }
                catch(Exception e2) { return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Internal Error");}
            } catch (Exception ee2) {
                try {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "error");
                }
                catch(Exception e2) { return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Internal Error");}
            }

            try {
                String cachefolder = rootDir + File.separator + "cache";
                File folder = new File(cachefolder);
                if ( !folder.exists() ) {
                    folder.mkdirs();
                }

                // For a file field, NanoHTTPD puts the client's file name here under the same key
                // that files uses for the temp path.
                Map<String, List<String>> decodedQueryParameters = input.getParameters();

                for ( String key : decodedQueryParameters.keySet() ) {
                    if ( key != null && key.equalsIgnoreCase("submit") ) {
                        continue; // the submit button.
                    }

                    try {
                        // Only the first value of each field is used.
                        String old_file_name = decodedQueryParameters.get(key).get(0);
                        String tmp_location = files.get(key);
                        File fromFile = new File(tmp_location);
                        // keep only the last path segment of the client-supplied name
                        File toFile = new File(cachefolder + File.separator + new File(String.valueOf(old_file_name)).getName());
                        // A file already in the cache with the same name is overwritten by the new
                        // upload.
                        try (OutputStream out = new FileOutputStream(toFile);
                             InputStream in = new FileInputStream(fromFile)) {

                            int len = -1;
                            byte[] buf = new byte[32*1024];
                            while ( (len = in.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                        }

                        Uri uri = Uri.fromFile(toFile);
                        // Every upload is typed DOCUMENT whatever its content, and its size is the
                        // length of the copied file.
                        Node n = new Node(toFile.getAbsolutePath(), Node.FileType.DOCUMENT, toFile.length(), old_file_name);
                        if ( activity != null ) {
                            n.mimeType = ((UploadActivity)activity).getContentResolver().getType(uri);
                        }
                        n.mUri = uri;
                        // Marked DOWNLOADED because the bytes are already on this device.
                        n.mDownloadStatus = Node.DownloadStatus.DOWNLOADED;
                        newList.add(n);
                    } catch (Exception e) {
                        Log.e(logTag, "upload copy: ", e);
                    }
                }

                if ( activity != null ) {
                    // the screen lists the files of earlier uploads too
                    Vector<Node> shown = new Vector<Node>(MainActivity.nodes);
                    // The new uploads follow the existing nodes. The server thread builds a copy
                    // and lets UploadUiRunnable put it into MainActivity.nodes on the UI thread,
                    // instead of changing the shared list here.
                    shown.addAll(newList);
                    try {
                        ((UploadActivity) activity).runOnUiThread(new UploadUiRunnable((UploadActivity)activity, shown));
                    } catch (Exception e) {Log.e(((UploadActivity) activity).logTag, "updateUI: ", e);}
                }
            } catch (Exception ee2) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Internal Error");
            }
            // The page reports how many files this request added; with no activity the body is
            // null.
            return newFixedLengthResponse(Response.Status.OK, "text/html", activity != null ?
                    "<html><body><center><br><br> " + String.format(((UploadActivity) activity).getResources().getString(R.string.action_upload_status), newList.size()) + "<br><br><br> <button  onclick=\"window.location.href='/upload';\">Upload more</button> " +
                            " </center></body></html>" : null);
        } else {
            String uri = input.getUri();
            if ( uri.equalsIgnoreCase("/config") ) {
                Response r = newFixedLengthResponse(Response.Status.OK, "text/html", Helper.getConfig());
                r.setKeepAlive(true);
                return r;
            }
            if ( uri.equalsIgnoreCase("/upload") ) {
                // The page is whatever one read call returns, at most 100000 chars. If the asset
                // can't be opened, charsRead stays 0 and an empty page is sent.
                char[] buffer = new char[100000];
                int charsRead = 0;
                try {
                    AssetManager assetManager = ((UploadActivity)activity).getApplicationContext().getAssets();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open("jquery")))) {
                        charsRead = reader.read(buffer);
                    }
                } catch (Exception eerr){
                    Log.e("read", "", eerr);
                }
                return newFixedLengthResponse(Response.Status.OK, "text/html", new String(buffer, 0, charsRead));
            }

            if ( uri.equalsIgnoreCase("/all") ) {
                try {
                    File zipFile = new File(zipPath);
                    // File.length() is 0 both for a missing and an empty file, so the zip is built
                    // only then. Later requests reuse it until deleteZipFile removes it.
                    if (zipFile.length() == 0) {
                        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))) {
                            for (int i = 0; i < MainActivity.nodes.size(); i++) {
                                try {
                                    Node node = MainActivity.nodes.get(i);
                                    // Each entry is named by the node's mUrl and filled from
                                    // mTmpLocation. A node that fails is logged and skipped while
                                    // the rest of the zip is still written.
                                    ZipEntry zipEntry = new ZipEntry(node.mUrl);
                                    zipOutputStream.putNextEntry(zipEntry);

                                    try (InputStream is = new FileInputStream(node.mTmpLocation)) {
                                        int len = -1;
                                        byte[] buf = new byte[32*1024];
                                        while ((len = is.read(buf)) != -1) {
                                            zipOutputStream.write(buf, 0, len);
                                        }
                                    }
                                    zipOutputStream.closeEntry();
                                } catch (Exception e) {
                                    Log.e("zip", "", e);
                                }
                            }
                        }
                    }

                    InputStream is = new FileInputStream(zipFile);
                    // NanoHTTPD streams the zip and closes the input stream once the response is
                    // sent.
                    return newFixedLengthResponse(Response.Status.OK, "application/zip", is, zipFile.length());
                } catch (Exception e) {
                    Log.e("handle", "", e);
                }
            } else {
                try {
                    // For example, rootDir "/data/x" and request "/a.jpg" give "/data/x/a.jpg".
                    // That path is opened only after findNodeIndex finds a node whose mTmpLocation
                    // matches it.
                    String path = rootDir + uri;

                    int index = findNodeIndex(path);
                    if ( index < 0 ) {
                        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
                    }

                    InputStream is = new FileInputStream(path);
                    Node node = MainActivity.nodes.get(index);
                    // The content type and length come from the node's stored mimeType and
                    // mFileSize, not from the file on disk.
                    return newFixedLengthResponse(Response.Status.OK, node.mimeType, is, node.mFileSize);
                } catch (FileNotFoundException ne) {
                    ne.printStackTrace();
                    Log.e(logTag, "send error: ", ne);
                } catch (Exception e) {
                    Log.e(logTag, "send response err: ", e);
                }
            }
        }

        // Also reached when the /all build or a file send throws, so those failures show up as
        // 404.
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
    }

    /**
     * Linear scan that returns the index of the first node whose mTmpLocation equals the path,
     * ignoring case. Returns -1 when the list is null or nothing matches. A node with a null
     * mTmpLocation throws inside the try, is logged, and the scan goes on.
     */
    public final int findNodeIndex(String fileName) {
        String path = fileName;
        if ( MainActivity.nodes == null ) {
            return -1;
        }
        for (int i = 0; i < MainActivity.nodes.size(); i++) {
            try {
                Node n = MainActivity.nodes.get(i);
                if (n != null) {
                    if (n.mTmpLocation.equalsIgnoreCase(path)) {
                        return i;
                    }
                }
            } catch (Exception ner) {
                Log.e(logTag, "getConfig:", ner);
            }
        }

        return -1;
    }

    /**
     * Removing the zip makes the next /all request build it again from the current nodes.
     */
    public final void deleteZipFile() {
        try {
            File f = new File(zipPath);
            if ( f.exists() ) {
                f.delete();
            }
        } catch(Exception e) {
            Log.e(logTag, "teardown:", e);
        }
    }

}
