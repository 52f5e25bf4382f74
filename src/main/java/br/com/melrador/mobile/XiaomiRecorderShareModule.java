/*
 * Bridges a React Native screen to Android for four jobs: launching the system sound recorder,
 * importing audio shared into the app, cutting byte ranges of a source into cache files for
 * chunked upload, and queueing a background upload through WorkManager. Shared audio arrives
 * either as the activity's intent or through onNewIntent, and consumeSharedAudio reads it at most
 * once, copying each audio item into private storage. Upload state is a JSON object stored by
 * ResumableUploadWorker: enqueueResumableUpload writes it before scheduling unique work,
 * resumeResumableUpload reschedules from it, and getResumableUploadStatus returns it.
 */
package br.com.melrador.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class XiaomiRecorderShareModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext context;
  /**
   * Holds the latest intent delivered while the activity was already running; consumeSharedAudio
   * prefers it over the activity's own intent and clears it.
   */
  private Intent pendingShareIntent;
  private final ActivityEventListener activityListener = new BaseActivityEventListener() {
    @Override
    public void onNewIntent(Intent intent) {
      pendingShareIntent = intent;
    }
  };

  public XiaomiRecorderShareModule(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
    // Registered once for the module's lifetime so every onNewIntent delivery is captured.
    context.addActivityEventListener(activityListener);
  }

  @Override
  public String getName() {
    return "XiaomiRecorderShare";
  }

  @ReactMethod
  public void openRecorder(Promise promise) {
    try {
      // Null when the recorder package is not installed or has no launcher activity, which becomes
      // an OPEN_RECORDER rejection.
      Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.android.soundrecorder");
      if (intent == null) throw new IllegalStateException("O Gravador Xiaomi não foi encontrado.");
      // Needed because the activity is started from the application context rather than from an
      // activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      promise.resolve(true);
    } catch (Exception error) {
      promise.reject("OPEN_RECORDER", error);
    }
  }

  @ReactMethod
  public void consumeSharedAudio(Promise promise) {
    try {
      Activity activity = getCurrentActivity();
      Intent intent = pendingShareIntent != null ? pendingShareIntent : (activity == null ? null : activity.getIntent());
      // Cleared before the action check, so a non-share intent is also dropped rather than kept
      // for a later call.
      pendingShareIntent = null;
      WritableArray result = Arguments.createArray();
      // Anything that is not a share resolves an empty array instead of rejecting.
      if (intent == null || (!Intent.ACTION_SEND.equals(intent.getAction()) && !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))) {
        promise.resolve(result);
        return;
      }

      // A URI listed both in ClipData and in EXTRA_STREAM is kept once, in share order.
      Set<Uri> uris = new LinkedHashSet<>();
      ClipData clipData = intent.getClipData();
      if (clipData != null) {
        for (int i = 0; i < clipData.getItemCount(); i++) {
          if (clipData.getItemAt(i).getUri() != null) uris.add(clipData.getItemAt(i).getUri());
        }
      }
      if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
        ArrayList<Uri> extras = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (extras != null) uris.addAll(extras);
      } else {
        Uri extra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (extra != null) uris.add(extra);
      }

      // Copies go under the app's files directory, not the cache, so the system does not clear
      // them as it may clear cache files.
      File directory = new File(context.getFilesDir(), "shared-recorder-audio");
      if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("Não foi possível preparar a importação.");
      ContentResolver resolver = context.getContentResolver();
      int index = 0;
      for (Uri uri : uris) {
        String mime = resolver.getType(uri);
        // The index advances for every URI, skipped ones included, so a third URI with no usable
        // name is called "gravacao-2.m4a".
        String name = displayName(resolver, uri, index++);
        if (!isAudio(mime, name)) continue;
        File target = uniqueFile(directory, name);
        try (InputStream input = resolver.openInputStream(uri); FileOutputStream output = new FileOutputStream(target)) {
          // A provider that yields no stream is skipped without reporting the item.
          if (input == null) continue;
          byte[] buffer = new byte[128 * 1024];
          int read;
          while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        }
        WritableMap item = Arguments.createMap();
        item.putString("uri", Uri.fromFile(target).toString());
        item.putString("name", name);
        // An item with no provider type passed isAudio by its extension, so it is reported as
        // audio/mp4.
        item.putString("mimeType", mime == null ? "audio/mp4" : mime);
        item.putDouble("size", target.length());
        item.putDouble("modificationTime", target.lastModified());
        result.pushMap(item);
      }
      // Replacing the activity's intent with a plain MAIN intent stops a later call from importing
      // the same share again; this only happens when the whole import succeeds.
      if (activity != null) activity.setIntent(new Intent(Intent.ACTION_MAIN));
      promise.resolve(result);
    } catch (Exception error) {
      promise.reject("IMPORT_RECORDER", error);
    }
  }

  @ReactMethod
  public void prepareUploadChunk(String sourceUri, double startOffset, double chunkSize, String fileName, Promise promise) {
    // The copy runs on its own thread so the bridge is not blocked; the promise is settled from
    // that thread.
    new Thread(() -> {
      File output = null;
      try {
        // JavaScript numbers arrive as doubles and are truncated to whole bytes.
        long start = (long) startOffset;
        long requested = (long) chunkSize;
        if (start < 0 || requested <= 0) throw new IllegalArgumentException("Intervalo de envio inválido.");
        Uri uri = Uri.parse(sourceUri);
        ContentResolver resolver = context.getContentResolver();
        long total = sourceSize(resolver, uri);
        if (total < 0) throw new IllegalStateException("O tamanho do material não pôde ser determinado.");
        if (start > total) throw new IllegalArgumentException("O ponto de retomada ultrapassa o tamanho do material.");
        // The range is clamped to what remains: with a total of 10,000,000, start 9,500,000 and
        // 1,000,000 requested, 500,000 bytes are copied; start equal to total yields an empty part
        // file.
        long length = Math.min(requested, total - start);
        File directory = new File(context.getCacheDir(), "upload-chunks");
        if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("Não foi possível preparar o envio.");
        // Characters outside letters, digits, dot, underscore and hyphen become "_"; an existing
        // part file with the same name is overwritten.
        output = new File(directory, fileName.replaceAll("[^A-Za-z0-9._-]", "_") + ".part");
        try (InputStream input = openSource(resolver, uri); FileOutputStream fileOutput = new FileOutputStream(output, false)) {
          if (input == null) throw new IllegalStateException("O material não pôde ser aberto.");
          skipFully(input, start);
          byte[] buffer = new byte[128 * 1024];
          while (length > 0) {
            // Each read is capped at the bytes still owed, so nothing past the range is written.
            int read = input.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (read < 0) throw new IllegalStateException("O material terminou antes do esperado.");
            fileOutput.write(buffer, 0, read);
            length -= read;
          }
        }
        WritableMap result = Arguments.createMap();
        result.putString("uri", Uri.fromFile(output).toString());
        // size is the part's real length, and total lets the caller compute the next offset and
        // the end.
        result.putDouble("size", output.length());
        result.putDouble("total", total);
        promise.resolve(result);
      } catch (Exception error) {
        // Any failure removes the partial part file before rejecting.
        if (output != null) output.delete();
        promise.reject("PREPARE_UPLOAD_CHUNK", error);
      }
    }, "MelraDorChunk").start();
  }

  @ReactMethod
  public void enqueueResumableUpload(String stateJson, Promise promise) {
    try {
      JSONObject state = new JSONObject(stateJson);
      // Caller fields are overridden to a fresh queued state, while progress counters keep the
      // caller's values or start at 0 and startedAt is set only once.
      state.put("transportVersion", 4);
      state.put("uploaded", false);
      state.put("uploadState", "queued");
      state.put("completedCount", state.optInt("completedCount", 0));
      state.put("nextFileIndex", state.optInt("nextFileIndex", 0));
      if (!state.has("startedAt")) state.put("startedAt", System.currentTimeMillis());
      persistUriPermissions(state.optJSONArray("selected"));
      // State is written before the work is queued so the worker finds it when it runs.
      ResumableUploadWorker.writeState(context, state);
      // REPLACE drops any existing work for this batch and starts over; a missing batchId throws
      // and rejects with QUEUE_UPLOAD.
      enqueueWorker(state.getString("batchId"), ExistingWorkPolicy.REPLACE);
      promise.resolve(true);
    } catch (Exception error) {
      promise.reject("QUEUE_UPLOAD", error);
    }
  }

  @ReactMethod
  public void resumeResumableUpload(Promise promise) {
    try {
      JSONObject state = ResumableUploadWorker.readState(context);
      // Resolves false when there is nothing to resume, either no stored state or a finished
      // batch.
      if (state == null || state.optBoolean("uploaded", false)) {
        promise.resolve(false);
        return;
      }
      // KEEP leaves pending or running work for the batch untouched, so repeated resume calls do
      // not restart it.
      enqueueWorker(state.getString("batchId"), ExistingWorkPolicy.KEEP);
      promise.resolve(true);
    } catch (Exception error) {
      promise.reject("RESUME_UPLOAD", error);
    }
  }

  @ReactMethod
  public void getResumableUploadStatus(Promise promise) {
    JSONObject state = ResumableUploadWorker.readState(context);
    // Returns the stored state as a raw JSON string, or null when none exists.
    promise.resolve(state == null ? null : state.toString());
  }

  @ReactMethod
  public void retainCurationReferences(String selectedJson, Promise promise) {
    try {
      // Malformed JSON rejects, but a failure on any single item is ignored inside
      // persistUriPermissions.
      persistUriPermissions(new JSONArray(selectedJson));
      promise.resolve(true);
    } catch (Exception error) {
      promise.reject("RETAIN_CURATION", error);
    }
  }

  private void enqueueWorker(String batchId, ExistingWorkPolicy policy) {
    // The work waits for a connected network, and each retry waits exponentially longer, starting
    // from 10 seconds.
    Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ResumableUploadWorker.class)
        .setConstraints(constraints)
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
        .addTag(ResumableUploadWorker.UNIQUE_PREFIX + batchId)
        .build();
    // The unique work name matches the tag, so each batch has at most one active request.
    WorkManager.getInstance(context).enqueueUniqueWork(ResumableUploadWorker.UNIQUE_PREFIX + batchId, policy, request);
  }

  private void persistUriPermissions(JSONArray items) {
    if (items == null) return;
    ContentResolver resolver = context.getContentResolver();
    for (int index = 0; index < items.length(); index++) {
      try {
        // A missing "uri" yields an empty string, which parses with no scheme and is skipped.
        Uri uri = Uri.parse(items.getJSONObject(index).optString("uri"));
        if ("content".equalsIgnoreCase(uri.getScheme())) {
          // A persistable read grant keeps the content URI readable after a restart; it throws,
          // and the item is skipped, when the provider did not offer a persistable grant.
          resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
      } catch (Exception ignored) {
      }
    }
  }

  private static InputStream openSource(ContentResolver resolver, Uri uri) throws Exception {
    // A URI without a scheme is treated as a plain file path.
    return uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme())
        ? new FileInputStream(new File(uri.getPath()))
        : resolver.openInputStream(uri);
  }

  private static long sourceSize(ContentResolver resolver, Uri uri) {
    // Content-style URIs try the provider's SIZE column, then the asset descriptor's length; -1
    // means unknown, and AssetFileDescriptor also reports -1 for an unknown length.
    if (uri.getScheme() != null && !"file".equalsIgnoreCase(uri.getScheme())) {
      try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          int index = cursor.getColumnIndex(OpenableColumns.SIZE);
          if (index >= 0 && !cursor.isNull(index)) return cursor.getLong(index);
        }
      } catch (Exception ignored) {
      }
      try {
        AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r");
        if (descriptor != null) {
          try (descriptor) {
            return descriptor.getLength();
          }
        }
      } catch (Exception ignored) {
      }
      return -1;
    }
    File file = new File(uri.getPath());
    // For file paths, only a regular file has a size; a directory or a missing file gives -1.
    return file.isFile() ? file.length() : -1;
  }

  private static void skipFully(InputStream input, long bytes) throws Exception {
    byte[] scratch = new byte[128 * 1024];
    long remaining = bytes;
    while (remaining > 0) {
      // skip may return 0 before the end, so the loop falls back to reading; a read of -1 means
      // the source is shorter than the offset.
      long skipped = input.skip(remaining);
      if (skipped > 0) {
        remaining -= skipped;
        continue;
      }
      int read = input.read(scratch, 0, (int) Math.min(scratch.length, remaining));
      if (read < 0) throw new IllegalStateException("O material terminou antes do ponto de retomada.");
      remaining -= read;
    }
  }

  private static String displayName(ContentResolver resolver, Uri uri, int index) {
    try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (column >= 0 && !cursor.isNull(column)) return cursor.getString(column);
      }
    } catch (Exception ignored) {
    }
    String last = uri.getLastPathSegment();
    // Falls back to the URI's last segment, then to a numbered .m4a name when that is blank.
    return last == null || last.trim().isEmpty() ? "gravacao-" + index + ".m4a" : last;
  }

  private static boolean isAudio(String mime, String name) {
    // A provider type starting with "audio/" decides first; otherwise the name's extension must
    // exactly match one of the listed audio extensions.
    if (mime != null && mime.toLowerCase(Locale.ROOT).startsWith("audio/")) return true;
    String extension = MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.ROOT);
    return extension.matches("m4a|mp3|wav|aac|ogg|opus|amr|flac|3gp");
  }

  private static File uniqueFile(File directory, String name) {
    // Slash, colon, asterisk, question mark, angle brackets and pipe become "_", so "a/b.m4a" is
    // stored as "a_b.m4a".
    String safe = name.replaceAll("[\\/:*?<>|]", "_");
    File candidate = new File(directory, safe);
    if (!candidate.exists()) return candidate;
    int dot = safe.lastIndexOf('.');
    // Requiring dot > 0 treats a name such as ".m4a" as having no extension; if "rec.m4a" is
    // taken, the next name is "rec-<millis>.m4a", then "rec-<millis>-1.m4a".
    String base = dot > 0 ? safe.substring(0, dot) : safe;
    String extension = dot > 0 ? safe.substring(dot) : "";
    // The timestamped name is checked again, and gets a counter while it is taken, so two shares
    // in the same millisecond keep their own files.
    String stamped = base + "-" + System.currentTimeMillis();
    File unique = new File(directory, stamped + extension);
    for (int copy = 1; unique.exists(); copy++) unique = new File(directory, stamped + "-" + copy + extension);
    return unique;
  }
}
