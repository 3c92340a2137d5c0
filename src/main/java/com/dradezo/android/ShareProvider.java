/*
 * Exposes files under the cache "exports" directory to other apps through content URIs. Every
 * operation first resolves the URI with file(), which confines access to that directory and to
 * existing files. Files open read-only, except capture.jpg, which may be opened for writing.
 * getType and query give the MIME type, display name and size, and insert, delete and update
 * always throw.
 */
package com.dradezo.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ShareProvider extends ContentProvider {
  /**
   * Drops the leading slash from the path and compares canonical paths, so ".." segments or links
   * that resolve outside exports are refused. Requiring the separator after the base also rejects
   * the directory itself and sibling names that merely share its prefix.
   */
  private File file(Uri uri) throws FileNotFoundException {
    try {
      File base = new File(getContext().getCacheDir(), "exports").getCanonicalFile();
      File target = new File(base, uri.getPath().substring(1)).getCanonicalFile();
      if (!target.getPath().startsWith(base.getPath() + File.separator)
          || !target.isFile()) {
        throw new FileNotFoundException();
      }
      return target;
    } catch (IOException error) {
      throw new FileNotFoundException();
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file = file(uri);
    int flags;
    // Only the exact mode "r" is read-only. Any other mode is allowed for capture.jpg alone, which
    // opens read-write and truncated so a writer starts from an empty file.
    if ("r".equals(mode)) {
      flags = ParcelFileDescriptor.MODE_READ_ONLY;
    } else if (file.getName().equals("capture.jpg")) {
      flags = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE;
    } else {
      throw new FileNotFoundException("Read only");
    }
    return ParcelFileDescriptor.open(file, flags);
  }

  @Override
  public String getType(Uri uri) {
    String path = uri.getLastPathSegment();
    // The suffix checks are case-sensitive, so "photo.JPG" falls through to
    // application/octet-stream.
    if (path != null && path.endsWith(".pdf")) return "application/pdf";
    if (path != null && path.endsWith(".png")) return "image/png";
    if (path != null && path.endsWith(".jpg")) return "image/jpeg";
    if (path != null && path.endsWith(".dradezo")) return "application/x-dradezo";
    return "application/octet-stream";
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    try {
      File file = file(uri);
      // With no projection, the default columns are returned; requested columns other than these
      // two are filled with null.
      String[] columns = projection == null ? new String[] {"_display_name", "_size"} : projection;
      MatrixCursor cursor = new MatrixCursor(columns);
      Object[] row = new Object[columns.length];
      for (int index = 0; index < columns.length; index++) {
        row[index] = columns[index].equals("_display_name") ? file.getName()
            : columns[index].equals("_size") ? Long.valueOf(file.length()) : null;
      }
      cursor.addRow(row);
      return cursor;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Returns true without any setup because every method resolves its path on demand from the
   * context.
   */
  @Override public boolean onCreate() { return true; }
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
