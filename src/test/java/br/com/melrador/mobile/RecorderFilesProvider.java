/*
 * A test content provider playing the phone's recorder app. A URI's path is read back as an
 * absolute file path: query reports that file's name and size, getType maps its extension to a
 * MIME type, and openFile opens it read-only, while writes throw. uriFor builds such URIs from
 * files, and installRecorder registers a launchable recorder activity in Robolectric's package
 * manager. Together they let tests share real temp files into the app and check that the recorder
 * can be started.
 */
package br.com.melrador.mobile;

import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Shadows;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/** The recorder app's side of a share, as the phone holds it: serves files as content://AUTHORITY/absolute/path. */
public class RecorderFilesProvider extends ContentProvider {
  static final String AUTHORITY = "com.android.soundrecorder.files";

  static Uri uriFor(File file) {
    return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
  }

  /** Installs the recorder app with its launcher activity, as the phone holds it. */
  static ComponentName installRecorder(Context context) {
    ComponentName recorder = new ComponentName("com.android.soundrecorder", "com.android.soundrecorder.SoundRecorder");
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    // The activity is added before its filter is attached, and the MAIN/LAUNCHER filter is what
    // makes it a launcher entry of the recorder package.
    Shadows.shadowOf(context.getPackageManager()).addActivityIfNotPresent(recorder);
    Shadows.shadowOf(context.getPackageManager()).addIntentFilterForActivity(recorder, launcher);
    return recorder;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    File file = new File(uri.getPath());
    // One row with display name and size, whatever projection is asked for; a missing file reports
    // length 0.
    MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    cursor.addRow(new Object[] {file.getName(), file.length()});
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    String name = uri.getLastPathSegment();
    // .m4a is mapped by hand to audio/mp4; other names get URLConnection's guess from the
    // extension, e.g. foto.jpg gives image/jpeg, and an unknown extension gives null.
    return name.endsWith(".m4a") ? "audio/mp4" : URLConnection.guessContentTypeFromName(name);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The mode is ignored and the file is opened read-only; a file that can't be opened throws
    // FileNotFoundException.
    return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Read-only provider: insert, delete and update all throw.
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
