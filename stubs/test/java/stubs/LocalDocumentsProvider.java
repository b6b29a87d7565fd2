// Stands in for the phone's external-storage documents provider (the system app behind the
// ACTION_OPEN_DOCUMENT_TREE picker), over a local folder: it answers the DocumentsContract tree and
// document URIs with document ids that are absolute paths, and only as far as DocumentFile.fromTreeUri's
// listFiles/isDirectory/getName/getUri/openInputStream/delete go. It is a plain ContentProvider because
// Robolectric's ContentResolver calls the pre-O query form, which DocumentsProvider refuses; a listed
// file's content is handed to ContentResolver.openInputStream through Robolectric's stream registry,
// since closing a ParcelFileDescriptor needs java.io opened to reflection on JDK 17.
// register() attaches it under AUTHORITY; treeUri(folder) is what the picker answers.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.robolectric.Robolectric;

public class LocalDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    public static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(info);
    }

    public static Uri treeUri(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File document = new File(DocumentsContract.getDocumentId(uri));
        if ("children".equals(uri.getLastPathSegment())) {
            File[] children = document.listFiles();
            if (children != null) {
                for (File child : children) {
                    addRow(cursor, child);
                    Uri childUri = DocumentsContract.buildDocumentUriUsingTree(uri, child.getAbsolutePath());
                    shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(childUri, () -> open(child));
                }
            }
        } else if (document.exists()) {
            addRow(cursor, document);
        }
        return cursor;
    }

    private static InputStream open(File f) {
        try {
            return new FileInputStream(f);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** DocumentsContract.deleteDocument comes here as "android:deleteDocument" with the document in "uri". */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("android:deleteDocument".equals(method)) {
            Uri uri = extras.getParcelable("uri");
            if (!delete(new File(DocumentsContract.getDocumentId(uri)))) throw new IllegalStateException("not deleted: " + uri);
        }
        return new Bundle();
    }

    private static boolean delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        return f.delete();
    }

    private static void addRow(MatrixCursor cursor, File f) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, f.getAbsolutePath());
        row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
        row.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain");
        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
