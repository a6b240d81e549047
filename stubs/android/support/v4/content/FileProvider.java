// A small replacement of the support library's FileProvider: a content provider that serves the
// files it makes content Uris for, content://<authority>/root/<absolute path>.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.artifex.sonui.editor.Utilities;

import java.io.File;
import java.io.FileNotFoundException;

public class FileProvider extends ContentProvider
{
    /**
     * Takes any file, unlike the support library, which throws IllegalArgumentException for a file
     * outside the paths configured for the authority.
     */
    public static Uri getUriForFile(Context context, String authority, File file)
    {
        return new Uri.Builder().scheme("content").authority(authority)
                .path("root" + file.getAbsolutePath()).build();
    }

    private static File fileOf(Uri uri)
    {
        return new File(uri.getPath().substring("/root".length()));
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // Ignores mode and always opens read-only; the library opens with the mode asked for.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        File f = fileOf(uri);
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override
    public String getType(Uri uri)
    {
        return Utilities.getMimeType(uri.getPath());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("read only");
    }
}
