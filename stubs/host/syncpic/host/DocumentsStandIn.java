// Stand-in for the device's document storage under Robolectric (what the system's file picker
// hands back): every file and folder on this machine is a document whose id is its absolute
// path, so a picked file is read and a picked folder is written as on a phone.
package syncpic.host;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public class DocumentsStandIn extends DocumentsProvider {
    /** Robolectric's ContentResolver asks documents providers in the pre-O form, which they refuse. */
    @Implements(DocumentsProvider.class)
    public static class PreOQuery {
        @RealObject
        DocumentsProvider provider;

        /**
         * Selection, its arguments and sortOrder are dropped and a null Bundle is passed on,
         * whereas the platform's DocumentsProvider throws UnsupportedOperationException for this
         * five-argument form.
         */
        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return provider.query(uri, projection, (Bundle) null, null);
        }
    }

    public static final String AUTHORITY = "syncpic.host.documents";
    static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    /** Installs the provider, as the device has it, for the running app. */
    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(DocumentsStandIn.class).create(info);
    }

    /** The URI the picker returns for a file. */
    public static Uri document(File file) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, file.getAbsolutePath());
    }

    /** The URI the folder picker returns for a folder. */
    public static Uri tree(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // The cursor has no rows, so no roots are offered, unlike a real documents provider, which
        // lists the roots a picker can browse.
        return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        add(cursor, new File(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor children = new MatrixCursor(COLUMNS);
        File[] files = new File(parentDocumentId).listFiles();
        for (File file : files == null ? new File[0] : files) {
            add(children, file);
        }
        return children;
    }

    private static void add(MatrixCursor cursor, File file) throws FileNotFoundException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        String type = file.isDirectory() ? Document.MIME_TYPE_DIR : URLConnection.guessContentTypeFromName(file.getName());
        cursor.addRow(new Object[]{file.getAbsolutePath(), file.getName(),
                type == null ? "application/octet-stream" : type, file.length(),
                file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE});
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        // mimeType is never read, so an empty plain file is created even for
        // Document.MIME_TYPE_DIR, where the DocumentsProvider contract creates a directory.
        File file = new File(parentDocumentId, displayName);
        int dot = displayName.lastIndexOf('.');
        for (int n = 1; file.exists(); n++) {
            file = new File(parentDocumentId, dot > 0
                    ? displayName.substring(0, dot) + " (" + n + ")" + displayName.substring(dot)
                    : displayName + " (" + n + ")");
        }
        try {
            if (!file.createNewFile()) {
                throw new FileNotFoundException(file.getPath());
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return file.getAbsolutePath();
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }
}
