// Stand-in for the device's DownloadManager under Robolectric, whose own shadow downloads nothing:
// each enqueued request is fetched over HTTP into its destination (a destination ending in / is a
// folder: the file takes the URL's last path segment), query() answers status, reason, bytes so far,
// total size and local URI, and ACTION_DOWNLOAD_COMPLETE is broadcast with EXTRA_DOWNLOAD_ID.
package syncpic.host;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(DownloadManager.class)
public class DownloadManagerStandIn {
    static final class Download {
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile int reason;
        volatile long soFar;
        volatile long total = -1;
        volatile File file;
    }

    static final Map<Long, Download> downloads = new ConcurrentHashMap<>();
    static final AtomicLong nextId = new AtomicLong(1);

    /**
     * Only the request's URI and destination are used. Headers, title, notification visibility and
     * allowed network types are ignored, where the real DownloadManager applies them.
     */
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
        long id = nextId.getAndIncrement();
        Download download = new Download();
        downloads.put(id, download);
        Uri uri = shadow.getUri();
        Uri destination = shadow.getDestination();
        new Thread(() -> fetch(id, download, uri, destination)).start();
        return id;
    }

    static void fetch(long id, Download download, Uri uri, Uri destination) {
        try {
            String path = destination.getPath();
            File file = path.endsWith("/") ? new File(path, uri.getLastPathSegment()) : new File(path);
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                download.reason = connection.getResponseCode();
                download.status = DownloadManager.STATUS_FAILED;
            } else {
                download.total = connection.getContentLengthLong();
                download.status = DownloadManager.STATUS_RUNNING;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[32 * 1024];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        download.soFar += n;
                    }
                }
                download.file = file;
                download.status = DownloadManager.STATUS_SUCCESSFUL;
            }
        } catch (Exception e) {
            // Any failure, including a file that cannot be written, is reported as
            // ERROR_HTTP_DATA_ERROR, whereas the real DownloadManager gives distinct reasons such
            // as ERROR_FILE_ERROR.
            download.reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
            download.status = DownloadManager.STATUS_FAILED;
        }
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        ShadowDownloadManager.ShadowQuery shadow = Shadow.extract(query);
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_LOCAL_URI});
        // Only the ids set on the query are matched, and any status filter is ignored, unlike the
        // real query, which applies it.
        for (long id : shadow.getIds()) {
            Download d = downloads.get(id);
            if (d != null) {
                cursor.addRow(new Object[]{id, d.status, d.reason, d.soFar, d.total,
                        d.file == null ? null : Uri.fromFile(d.file).toString()});
            }
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            Download d = downloads.remove(id);
            if (d != null) {
                removed++;
                if (d.file != null) {
                    d.file.delete();
                }
            }
        }
        return removed;
    }
}
