/*
 * Uploads a saved list of user-chosen files to an HTTP batch endpoint from a WorkManager worker,
 * one 8 MiB PUT at a time, then sends a completion POST. All progress lives in a JSON state file
 * in app storage. doWork reads it, records the file index and per-file byte offset after each
 * chunk the server confirms, and rewrites it atomically, so a later run resumes after the last
 * confirmed chunk. readReply turns each response into an UploadReply, which doWork treats as
 * advance, retry later or permanent failure. The foreground notification is rebuilt from the same
 * state at each step.
 */
package br.com.melrador.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Executa o upload ainda quando a interface do aplicativo é encerrada. O
 * arquivo de estado mantém tokens, URI escolhida e deslocamento por artefato;
 * cada parte é confirmada pelo servidor antes de avançar.
 */
public class ResumableUploadWorker extends Worker {
  /**
   * readState and writeState both locate the JSON under getFilesDir() by this name, and writeState
   * adds ".tmp" for its scratch copy.
   */
  public static final String STATE_FILE = "pending-mobile-upload.json";
  public static final String UNIQUE_PREFIX = "memoria-evento-upload-";
  /**
   * foregroundInfo creates this channel on Android O and later before posting to it.
   */
  private static final String CHANNEL_ID = "memoria_evento_upload";
  /**
   * Serves as both the notification id and the PendingIntent request code, so each update replaces
   * the same notification.
   */
  private static final int NOTIFICATION_ID = 4701;
  /**
   * Bytes per PUT. A 20 MiB file goes as 8, 8 and 4 MiB. The value fits in an int, so the cast in
   * uploadChunk keeps it intact.
   */
  private static final int CHUNK_BYTES = 8 * 1024 * 1024;

  public ResumableUploadWorker(Context context, WorkerParameters parameters) {
    super(context, parameters);
  }

  @Override
  public Result doWork() {
    JSONObject state = readState(getApplicationContext());
    // A missing or unparseable state file (readState returns null) or one already marked uploaded
    // ends as success with no network request.
    if (state == null || state.optBoolean("uploaded", false)) return Result.success();
    try {
      // Marks the run as running and drops the old error before any network call, so a reader of
      // the file sees the retry under way.
      state.put("uploadState", "running");
      state.remove("lastError");
      writeState(getApplicationContext(), state);
      setForegroundAsync(foregroundInfo(state, false));

      JSONArray selected = state.getJSONArray("selected");
      // Files before nextFileIndex were finished by earlier runs and are skipped; the clamp turns
      // a negative stored index into 0.
      int nextFile = Math.max(0, state.optInt("nextFileIndex", 0));
      // Maps each file id to the bytes the server has confirmed. It is attached to state when
      // absent so the puts below are saved with it.
      JSONObject offsets = state.optJSONObject("offsets");
      if (offsets == null) {
        offsets = new JSONObject();
        state.put("offsets", offsets);
      }
      for (int index = nextFile; index < selected.length(); index++) {
        // Checked before each file and each chunk. Returning retry lets WorkManager reschedule,
        // and the confirmed offset is already on disk.
        if (isStopped()) return Result.retry();
        JSONObject file = selected.getJSONObject(index);
        String fileId = file.getString("id");
        Uri source = Uri.parse(file.getString("uri"));
        // The size is queried again on every run; sourceSize returns -1 when the file is gone or
        // unreadable, which ends the job.
        long total = sourceSize(getApplicationContext().getContentResolver(), source);
        if (total <= 0) return permanentFailure(state, "O material " + file.optString("title", "selecionado") + " não está mais disponível no aparelho.");
        long offset = Math.max(0, offsets.optLong(fileId, 0));
        // A saved offset beyond the current size means the source shrank, so that file restarts
        // from byte 0.
        if (offset > total) offset = 0;
        while (offset < total) {
          if (isStopped()) return Result.retry();
          // With total 20 MiB and offset 16 MiB, length is min(8 MiB, 4 MiB) = 4 MiB.
          long length = Math.min(CHUNK_BYTES, total - offset);
          UploadReply reply = uploadChunk(state, file, source, offset, total, length);
          // Timeouts, 425, 429 and 5xx leave the saved offset as it was for the next run; any
          // other non-2xx status ends the work as failed.
          if (reply.retryable) return retryLater(state, reply.message);
          if (reply.status < 200 || reply.status >= 300) return permanentFailure(state, reply.message);
          // The server's nextOffset is taken as given, also at or behind the current offset, so
          // bytes it did not store are sent again. A reply without nextOffset counts the chunk as
          // accepted in full.
          offset = reply.nextOffset;
          if (offset > total) return permanentFailure(state, "O servidor confirmou uma posição inválida para continuar o envio.");
          offsets.put(fileId, offset);
          // While a file is partly sent, the index stays on it and completedCount counts only
          // finished files, which the notification shows.
          state.put("nextFileIndex", index);
          state.put("completedCount", index);
          state.put("currentOffset", offset);
          state.put("currentTotal", total);
          state.put("updatedAt", System.currentTimeMillis());
          // Saved after every confirmed chunk, so a killed process resends at most the chunk that
          // was in flight.
          writeState(getApplicationContext(), state);
          setForegroundAsync(foregroundInfo(state, false));
        }
        // When the file is done its offset entry is removed and the index moves past it, so a
        // later run does not reopen it.
        offsets.remove(fileId);
        nextFile = index + 1;
        state.put("nextFileIndex", nextFile);
        state.put("completedCount", nextFile);
        state.put("currentOffset", 0);
        state.put("currentTotal", 0);
        writeState(getApplicationContext(), state);
      }
      // Runs only after the loop. If it fails with a retryable status, the next run finds
      // nextFileIndex equal to the list length, skips the loop and repeats only this call.
      UploadReply complete = completeBatch(state);
      if (complete.retryable) return retryLater(state, complete.message);
      if (complete.status < 200 || complete.status >= 300) return permanentFailure(state, complete.message);
      // Once uploaded is true, later runs return success at the top without contacting the server.
      state.put("uploaded", true);
      state.put("uploadState", "completed");
      state.put("completedCount", selected.length());
      state.put("updatedAt", System.currentTimeMillis());
      state.remove("lastError");
      writeState(getApplicationContext(), state);
      setForegroundAsync(foregroundInfo(state, true));
      return Result.success(new Data.Builder().putString("batchId", state.optString("batchId")).build());
    } catch (SecurityException error) {
      // Revoked URI access will not come back by retrying, so this ends the work as failed and
      // asks the user to pick the file again.
      return permanentFailure(state, "O Android retirou o acesso a um dos arquivos. Abra o aplicativo e selecione esse material novamente.");
    } catch (Exception error) {
      // Any other exception, such as I/O, timeouts, JSON errors or a short read, is treated as
      // transient.
      return retryLater(state, readable(error));
    }
  }

  /**
   * Errors while saving are swallowed so the worker still returns retry even if the state or
   * notification update fails.
   */
  private Result retryLater(JSONObject state, String message) {
    try {
      state.put("uploadState", "waiting_network");
      state.put("lastError", message);
      state.put("updatedAt", System.currentTimeMillis());
      writeState(getApplicationContext(), state);
      setForegroundAsync(foregroundInfo(state, false));
    } catch (Exception ignored) {}
    return Result.retry();
  }

  /**
   * The error message goes both into the state file and into the failure output Data.
   */
  private Result permanentFailure(JSONObject state, String message) {
    try {
      state.put("uploadState", "error");
      state.put("lastError", message);
      state.put("updatedAt", System.currentTimeMillis());
      writeState(getApplicationContext(), state);
      setForegroundAsync(foregroundInfo(state, false));
    } catch (Exception ignored) {}
    return Result.failure(new Data.Builder().putString("error", message).build());
  }

  /**
   * Sends exactly length bytes of the source, starting at offset, in one PUT. Its headers name the
   * file, its offset and its total so the server can place the bytes.
   */
  private UploadReply uploadChunk(JSONObject state, JSONObject file, Uri source, long offset, long total, long length) throws Exception {
    // Trailing slashes are stripped so a base URL with or without "/" yields the same path.
    String base = state.getString("uploadBaseUrl").replaceAll("/+$", "");
    String url = base + "/batches/" + encodePath(state.getString("batchId")) + "/files";
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod("PUT");
    connection.setConnectTimeout(30_000);
    connection.setReadTimeout(120_000);
    connection.setDoOutput(true);
    // The chunk is streamed with a fixed Content-Length instead of being buffered in memory first.
    connection.setFixedLengthStreamingMode((int) length);
    connection.setRequestProperty("authorization", "Bearer " + state.getString("uploadToken"));
    connection.setRequestProperty("content-type", mimeFor(file));
    connection.setRequestProperty("x-file-name", encodeHeader(file.optString("title", "material")));
    connection.setRequestProperty("x-client-file-id", file.getString("id"));
    connection.setRequestProperty("x-upload-offset", String.valueOf(offset));
    connection.setRequestProperty("x-upload-total", String.valueOf(total));
    // Sent only when the creationTime key exists, as a UTC ISO-8601 string.
    if (file.has("creationTime")) connection.setRequestProperty("x-captured-at", isoDate(file.optLong("creationTime")));
    // The source is reopened and skipped to offset for each chunk, so no stream stays open between
    // chunks or across runs.
    try (InputStream input = openSource(getApplicationContext().getContentResolver(), source); OutputStream output = connection.getOutputStream()) {
      if (input == null) throw new IllegalStateException("O material não pôde ser aberto.");
      skipFully(input, offset);
      byte[] buffer = new byte[128 * 1024];
      long remaining = length;
      while (remaining > 0) {
        int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
        if (read < 0) throw new IllegalStateException("O arquivo terminou antes do esperado.");
        output.write(buffer, 0, read);
        remaining -= read;
      }
    } catch (Exception error) { connection.disconnect(); throw error; }
    // offset + length is the fallback position used when the reply carries no nextOffset.
    return readReply(connection, offset + length);
  }

  /**
   * Posts an empty body; closing the output stream sends the zero-length request. doWork ignores
   * the nextOffset it gets back.
   */
  private UploadReply completeBatch(JSONObject state) throws Exception {
    String base = state.getString("uploadBaseUrl").replaceAll("/+$", "");
    String url = base + "/batches/" + encodePath(state.getString("batchId")) + "/complete";
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod("POST");
    connection.setConnectTimeout(30_000);
    connection.setReadTimeout(60_000);
    connection.setDoOutput(true);
    connection.setFixedLengthStreamingMode(0);
    connection.setRequestProperty("authorization", "Bearer " + state.getString("uploadToken"));
    connection.getOutputStream().close();
    return readReply(connection, 0);
  }

  private static UploadReply readReply(HttpURLConnection connection, long fallbackNextOffset) throws Exception {
    int status;
    // A failure to get any status, such as a timeout or no route, disconnects and propagates as an
    // exception, which doWork retries.
    try { status = connection.getResponseCode(); } catch (Exception error) { connection.disconnect(); throw error; }
    // HttpURLConnection throws from getInputStream for error statuses, so the error stream is read
    // for 400 and above. It may be null, which leaves the body empty.
    InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    StringBuilder body = new StringBuilder();
    if (stream != null) {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) body.append(line);
      } catch (Exception error) { connection.disconnect(); throw error; }
    }
    JSONObject json;
    // An empty or non-JSON body becomes an empty object, so the nextOffset fallback and the
    // generic error message apply.
    try { json = body.length() == 0 ? new JSONObject() : new JSONObject(body.toString()); }
    catch (Exception ignored) { json = new JSONObject(); }
    long next = json.optLong("nextOffset", fallbackNextOffset);
    // For a 503 with no error field, the message is the generic refusal with "(503)". For 2xx
    // statuses it is empty.
    String message = json.optString("error", status >= 400 ? "O servidor recusou uma parte do envio (" + status + ")." : "");
    // Request timeout, too early, too many requests and every 5xx are retried; other 4xx statuses
    // are final.
    boolean retryable = status == 408 || status == 425 || status == 429 || status >= 500;
    connection.disconnect();
    // A 409 that carries nextOffset counts as success, so the loop resumes at the server's
    // position.
    if (status == 409 && json.has("nextOffset")) return new UploadReply(200, next, false, "");
    return new UploadReply(status, next, retryable, message);
  }

  /**
   * Builds the notification text and progress from the saved state, so it shows the same counts on
   * every run.
   */
  private ForegroundInfo foregroundInfo(JSONObject state, boolean complete) {
    Context context = getApplicationContext();
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Envio de materiais", NotificationManager.IMPORTANCE_LOW));
    }
    JSONArray selected = state.optJSONArray("selected");
    int total = selected == null ? 0 : selected.length();
    int done = state.optInt("completedCount", 0);
    String message = complete
      ? total + " de " + total + " enviados — toque para continuar"
      : done + " de " + total + " enviados · " + progressEstimate(state);
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // Tapping the notification opens the app's launch activity; with no launch intent, the
    // notification has no tap action.
    PendingIntent contentIntent = launch == null ? null : PendingIntent.getActivity(context, NOTIFICATION_ID, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Progress counts files, not bytes. The max is at least 1 so an empty selection never gives a
    // zero max, and done is clamped to that max.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(context.getApplicationInfo().icon)
      .setContentTitle(complete ? "Envio concluído" : "Memória de Evento — enviando")
      .setContentText(message)
      .setOnlyAlertOnce(true)
      .setOngoing(!complete)
      .setAutoCancel(complete)
      .setProgress(Math.max(total, 1), Math.min(done, Math.max(total, 1)), false);
    if (contentIntent != null) builder.setContentIntent(contentIntent);
    // On Android Q and later the foreground service is declared with the data-sync type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return new ForegroundInfo(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    return new ForegroundInfo(NOTIFICATION_ID, builder.build());
  }

  /**
   * Example: files of 10 and 20 MiB, completedCount 1, currentOffset 5 MiB, 90 s elapsed. Then
   * transferred is 15 of 30 MiB, percent is 50, remaining is 15·90/15 = 90 s, which shows "2 min".
   */
  private static String progressEstimate(JSONObject state) {
    if ("waiting_network".equals(state.optString("uploadState"))) return "aguardando conexão";
    JSONArray selected = state.optJSONArray("selected");
    if (selected == null || selected.length() == 0) return "calculando tempo";
    long transferred = Math.max(0, state.optLong("currentOffset", 0));
    long totalBytes = 0;
    int completed = Math.max(0, state.optInt("completedCount", 0));
    for (int index = 0; index < selected.length(); index++) {
      JSONObject file = selected.optJSONObject(index);
      if (file == null) continue;
      long size = Math.max(0, file.optLong("sizeBytes", 0));
      totalBytes += size;
      if (index < completed) transferred += size;
    }
    long started = state.optLong("startedAt", 0);
    long elapsed = started > 0 ? Math.max(1, (System.currentTimeMillis() - started) / 1000) : 0;
    // Returns "calculando tempo" until 256 KiB have gone, or when startedAt or the sizes are
    // missing, so an early rate does not give a wild estimate.
    if (totalBytes <= 0 || transferred < 256 * 1024 || elapsed <= 0) return "calculando tempo";
    // Clamped to 1–99 so a running upload never shows 0% or 100%.
    int percent = (int) Math.min(99, Math.max(1, 100 * transferred / totalBytes));
    long remaining = Math.max(1, (totalBytes - transferred) * elapsed / Math.max(1, transferred));
    // Minutes round up; 3725 s gives 1 hour and (125 + 59) / 60 = 3 minutes, shown as "1h 3min".
    String formatted = remaining < 60
      ? "< 1 min"
      : remaining < 3600
        ? ((remaining + 59) / 60) + " min"
        : (remaining / 3600) + "h " + (((remaining % 3600) + 59) / 60) + "min";
    return percent + "% · cerca de " + formatted;
  }

  /**
   * Reads the whole file and parses it. Any read or parse error returns null, which doWork treats
   * as nothing to upload.
   */
  public static JSONObject readState(Context context) {
    File file = new File(context.getFilesDir(), STATE_FILE);
    if (!file.isFile()) return null;
    try (InputStream input = new FileInputStream(file)) {
      int length = (int) file.length();
      byte[] data = new byte[length];
      int offset = 0;
      while (offset < length) {
        int read = input.read(data, offset, length - offset);
        if (read < 0) break;
        offset += read;
      }
      return new JSONObject(new String(data, 0, offset, StandardCharsets.UTF_8));
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * The class lock keeps concurrent writers in this process from interleaving on the temporary
   * file. sync() flushes the bytes to storage before the rename makes them visible.
   */
  public static synchronized void writeState(Context context, JSONObject state) throws Exception {
    File target = new File(context.getFilesDir(), STATE_FILE);
    File temporary = new File(context.getFilesDir(), STATE_FILE + ".tmp");
    try (FileOutputStream output = new FileOutputStream(temporary, false)) {
      output.write(state.toString().getBytes(StandardCharsets.UTF_8));
      output.getFD().sync();
    }
    // Renaming over the target replaces it in one step, so a stop never leaves the queue without a
    // state file; the delete is only for a file system that refuses that.
    if (temporary.renameTo(target)) return;
    if (target.exists() && !target.delete()) throw new IllegalStateException("Não foi possível atualizar a fila de envio.");
    if (!temporary.renameTo(target)) throw new IllegalStateException("Não foi possível preservar a fila de envio.");
  }

  private static InputStream openSource(ContentResolver resolver, Uri uri) throws Exception {
    // A URI without a scheme or with "file" is read straight from its path; any other scheme goes
    // through the ContentResolver.
    if (uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme())) return new FileInputStream(new File(uri.getPath()));
    return resolver.openInputStream(uri);
  }

  /**
   * Tries the provider's SIZE column first, then the asset descriptor length; returns -1 when
   * neither works.
   */
  private static long sourceSize(ContentResolver resolver, Uri uri) {
    if (uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme())) {
      File file = new File(uri.getPath());
      return file.isFile() ? file.length() : -1;
    }
    try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.SIZE }, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        int index = cursor.getColumnIndex(OpenableColumns.SIZE);
        if (index >= 0 && !cursor.isNull(index)) return cursor.getLong(index);
      }
    } catch (Exception ignored) {}
    try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r")) {
      return descriptor == null ? -1 : descriptor.getLength();
    } catch (Exception ignored) {
      return -1;
    }
  }

  /**
   * InputStream.skip may return 0 before end of stream, so a read is used to make progress and to
   * tell a real end from a stalled skip.
   */
  private static void skipFully(InputStream input, long bytes) throws Exception {
    byte[] scratch = new byte[128 * 1024];
    long remaining = bytes;
    while (remaining > 0) {
      long skipped = input.skip(remaining);
      if (skipped > 0) {
        remaining -= skipped;
        continue;
      }
      int read = input.read(scratch, 0, (int) Math.min(scratch.length, remaining));
      if (read < 0) throw new IllegalStateException("O arquivo terminou antes do ponto de retomada.");
      remaining -= read;
    }
  }

  /**
   * A stored mimeType wins; otherwise the type comes from the title's extension. A ".mp4" counts
   * as audio only when kind is "audio".
   */
  private static String mimeFor(JSONObject file) {
    String stored = file.optString("mimeType", "");
    if (!stored.isEmpty()) return stored;
    String name = file.optString("title", "").toLowerCase(Locale.ROOT);
    if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
    if (name.endsWith(".png")) return "image/png";
    if (name.endsWith(".m4a")) return "audio/x-m4a";
    if (name.endsWith(".mp3")) return "audio/mpeg";
    if (name.endsWith(".wav")) return "audio/wav";
    if (name.endsWith(".mp4")) return "audio".equals(file.optString("kind")) ? "audio/mp4" : "video/mp4";
    if (name.endsWith(".pdf")) return "application/pdf";
    return "application/octet-stream";
  }

  /**
   * Example: 0 formats as "1970-01-01T00:00:00.000Z".
   */
  private static String isoDate(long timestamp) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(timestamp));
  }
  /**
   * URLEncoder writes spaces as "+", which in a path is a literal plus, so they become %20: "lote
   * 1" gives "lote%201".
   */
  private static String encodePath(String value) throws Exception { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }
  /**
   * Percent-encodes the title so non-ASCII names fit in a header: "Ação.jpg" gives
   * "A%C3%A7%C3%A3o.jpg".
   */
  private static String encodeHeader(String value) throws Exception { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }
  /**
   * Uses a generic "connection interrupted" text when the exception has no usable message.
   */
  private static String readable(Exception error) {
    String message = error.getMessage();
    return message != null && !message.trim().isEmpty() ? message : "A conexão foi interrompida; o envio será retomado automaticamente.";
  }

  /**
   * Holds the outcome of one request, as doWork reads it: the HTTP status, the position to resume
   * from, whether to retry later, and the text for the user.
   */
  private static final class UploadReply {
    final int status;
    final long nextOffset;
    final boolean retryable;
    final String message;

    UploadReply(int status, long nextOffset, boolean retryable, String message) {
      this.status = status;
      this.nextOffset = nextOffset;
      this.retryable = retryable;
      this.message = message;
    }
  }
}
