// Stand-in for AndroidX's FileProvider (not served by the registries here): serves the files of
// the cache folder "shared" as content://<authority>/shared/<name>, which is all the app shares.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    private static final String ROOT = "shared";

    /** Throws IllegalArgumentException for a file outside the cache folder "shared". */
    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            File root = new File(context.getCacheDir(), ROOT).getCanonicalFile();
            File canonical = file.getCanonicalFile();
            if (!root.equals(canonical.getParentFile())) {
                throw new IllegalArgumentException("Not in the shared folder: " + file);
            }
            return new Uri.Builder().scheme("content").authority(authority)
                    .appendPath(ROOT).appendPath(canonical.getName()).build();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        try {
            File root = new File(getContext().getCacheDir(), ROOT).getCanonicalFile();
            File file = new File(root, String.valueOf(uri.getLastPathSegment())).getCanonicalFile();
            if (uri.getPathSegments().size() == 2 && ROOT.equals(uri.getPathSegments().get(0))
                    && root.equals(file.getParentFile()) && file.isFile()) {
                return file;
            }
        } catch (IOException ignored) {
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored and the file always opens read-only, whereas AndroidX's FileProvider
        // opens it in the requested mode.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The projection is ignored, whereas AndroidX's FileProvider returns only the requested
        // columns.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            File file = fileFor(uri);
            cursor.addRow(new Object[] {file.getName(), file.length()});
        } catch (FileNotFoundException ignored) {
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // AndroidX's FileProvider takes the type from the file extension, whereas here only .apk
        // has its own type.
        return uri.getPath().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // AndroidX's FileProvider deletes the file, whereas this stub throws.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
