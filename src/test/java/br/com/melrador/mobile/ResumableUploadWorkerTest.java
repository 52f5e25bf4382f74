/*
 * Tests the resumable upload, through the module's enqueue, resume and status calls and through
 * ResumableUploadWorker run directly. One test sends a real two-file batch to an UploadServer. The
 * others point the worker at a local HttpServer that answers from a per-test reply queue and logs
 * each request as method plus x-upload-offset, so the exact sequence of offsets can be checked.
 * Batch state goes in and out through ResumableUploadWorker.writeState and readState, and a
 * foreground updater records each notification the worker posts.
 */
package br.com.melrador.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.net.Uri;

import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.work.testing.TestWorkerBuilder;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executors;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class ResumableUploadWorkerTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private Application app;
  private XiaomiRecorderShareModule module;
  /** A server whose replies each test scripts, for the worker's rules; requests are logged as "METHOD offset". */
  private HttpServer scripted;
  /**
   * Replies as {status, body}, used in FIFO order, one per request; a request beyond the script
   * makes remove() throw in the handler, so each test queues every reply it expects.
   */
  private final Deque<String[]> replies = new ArrayDeque<>();
  private final List<String> requests = new ArrayList<>();
  /**
   * Every ForegroundInfo the worker passes to its foreground updater, in order.
   */
  private final List<ForegroundInfo> notifications = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // WorkManager gets its synchronous test setup before any enqueue or runWork call in these
    // tests.
    ShareAndUploadExample.initializeWorkManager(app);
    module = XiaomiRecorderShareModuleTest.module();
    // Port 0 lets the system pick a free loopback port; scriptedUrl reads it back.
    scripted = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    scripted.createContext("/", exchange -> {
      exchange.getRequestBody().readAllBytes();
      // Example: a PUT with x-upload-offset 1000 logs "PUT 1000"; a request without the header
      // logs "POST null".
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("x-upload-offset"));
      String[] reply = replies.remove();
      byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
      // Status and length come from the script; an empty body gives length 0, which HttpServer
      // treats as a chunked body, ended at once by close.
      exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    scripted.start();
  }

  @After
  public void tearDown() {
    scripted.stop(0);
  }

  private File write(String name, int size) throws Exception {
    return XiaomiRecorderShareModuleTest.write(folder, name, size);
  }

  /**
   * Builds the saved-state JSON the worker reads: batch id, base URL, token and one selected entry
   * per file with id "id-<name>", a file URI, title, size and mtime. A test can add an "offsets"
   * map keyed by these ids to set where a file resumes.
   */
  private static JSONObject batch(String batchId, String url, File... files) throws Exception {
    JSONArray selected = new JSONArray();
    for (File file : files) {
      selected.put(new JSONObject().put("id", "id-" + file.getName()).put("uri", Uri.fromFile(file).toString()).put("title", file.getName())
          .put("sizeBytes", file.length()).put("creationTime", file.lastModified()));
    }
    return new JSONObject().put("batchId", batchId).put("uploadBaseUrl", url).put("uploadToken", "segredo").put("selected", selected);
  }

  private String scriptedUrl() {
    return "http://127.0.0.1:" + scripted.getAddress().getPort() + "/";
  }

  @Test
  public void enqueueResumableUploadSendsTheBatchInChunks() throws Exception {
    // The server stores each file under <batchId>/<name> in this folder, and the copies are
    // compared with the sources byte for byte.
    File server = folder.newFolder("server");
    UploadServer upload = new UploadServer(0, server.toPath(), "segredo").start();
    try {
      File large = write("palestra.m4a", 8 * 1024 * 1024 + 4321);
      File small = write("foto.jpg", 2000);
      String state = batch("lote 1", "http://127.0.0.1:" + upload.port() + "/", large, small).toString();
      // Enqueue resolves true once the batch is queued; nothing is sent until runWork lets the
      // work run.
      assertEquals(true, ShareAndUploadExample.call("enqueueResumableUpload", promise -> module.enqueueResumableUpload(state, promise)).value);

      WorkInfo work = ShareAndUploadExample.runWork(app, "lote 1");
      assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
      assertEquals("lote 1", work.getOutputData().getString("batchId"));
      for (File file : new File[] {large, small}) {
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(server, "lote 1/" + file.getName()).toPath()));
      }
      // After success the saved state is marked uploaded and completed, with both files counted.
      JSONObject saved = ResumableUploadWorker.readState(app);
      assertTrue(saved.getBoolean("uploaded"));
      assertEquals("completed", saved.getString("uploadState"));
      assertEquals(2, saved.getInt("completedCount"));
    } finally {
      upload.stop();
    }
  }

  @Test
  public void resumeResumableUploadRunsOnlyAPendingBatch() throws Exception {
    // Resume resolves false with no saved batch, true for a saved pending one, and false again
    // once that batch is uploaded.
    assertEquals(false, ShareAndUploadExample.call("resumeResumableUpload", module::resumeResumableUpload).value);
    ResumableUploadWorker.writeState(app, batch("lote-2", scriptedUrl(), write("nota.m4a", 10)));
    // A 10-byte file: one PUT confirmed at offset 10 finishes it, then one more request with body
    // {} closes the batch.
    replies.add(new String[] {"200", "{\"nextOffset\": 10}"});
    replies.add(new String[] {"200", "{}"});
    assertEquals(true, ShareAndUploadExample.call("resumeResumableUpload", module::resumeResumableUpload).value);
    assertEquals(WorkInfo.State.SUCCEEDED, ShareAndUploadExample.runWork(app, "lote-2").getState());
    assertTrue(ResumableUploadWorker.readState(app).getBoolean("uploaded"));
    assertEquals(false, ShareAndUploadExample.call("resumeResumableUpload", module::resumeResumableUpload).value);
  }

  @Test
  public void getResumableUploadStatusGivesTheSavedState() throws Exception {
    // Status resolves null with nothing saved, and otherwise the saved JSON as its exact string.
    assertNull(ShareAndUploadExample.call("getResumableUploadStatus", module::getResumableUploadStatus).value);
    JSONObject state = batch("lote-3", scriptedUrl(), write("nota.m4a", 10));
    ResumableUploadWorker.writeState(app, state);
    assertEquals(state.toString(), ShareAndUploadExample.call("getResumableUploadStatus", module::getResumableUploadStatus).value);
  }

  /**
   * Saves the state, then builds the worker with a foreground updater that records each
   * notification and reports success at once, and calls doWork directly. WorkManager is bypassed,
   * so retry and failure come back as results rather than being scheduled.
   */
  private ListenableWorker.Result work(JSONObject state) throws Exception {
    ResumableUploadWorker.writeState(app, state);
    ResumableUploadWorker worker = TestWorkerBuilder.from(app, ResumableUploadWorker.class, Executors.newSingleThreadExecutor())
        .setForegroundUpdater((context, id, info) -> {
          notifications.add(info);
          SettableFuture<Void> done = SettableFuture.create();
          done.set(null);
          return done;
        }).build();
    return worker.doWork();
  }

  private static String text(ForegroundInfo info) {
    // The notification's body text, e.g. "0 de 1 enviados · aguardando conexão".
    return info.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  @Test
  public void theWorkerResumesAtTheSavedOffsetAndFollowsTheServersPosition() throws Exception {
    JSONObject state = batch("lote-4", scriptedUrl(), write("palestra.m4a", 3000));
    // The 3000-byte file resumes at byte 1000.
    state.put("offsets", new JSONObject().put("id-palestra.m4a", 1000));
    // Trace: the PUT at 1000 gets 409 with nextOffset 2000, so the worker moves there. The PUT at
    // 2000 is confirmed at 500, and the worker goes back to 500 instead of keeping its own
    // position. From 500 the server confirms 3000, the file's end, and a POST closes the batch.
    replies.add(new String[] {"409", "{\"nextOffset\": 2000}"});
    replies.add(new String[] {"200", "{\"nextOffset\": 500}"});
    replies.add(new String[] {"200", "{\"nextOffset\": 3000}"});
    replies.add(new String[] {"200", "{}"});
    assertEquals(ListenableWorker.Result.success().getClass(), work(state).getClass());
    assertEquals(List.of("PUT 1000", "PUT 2000", "PUT 500", "POST null"), requests);

    // The first notification reports no file sent yet.
    assertTrue(text(notifications.get(0)).startsWith("0 de 1 enviados · "));
    Notification last = notifications.get(notifications.size() - 1).getNotification();
    assertEquals("Envio concluído", last.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // The last notification is the completion notice, and tapping it opens MainActivity.
    assertEquals(MainActivity.class.getName(), shadowOf(last.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void theWorkerRetriesPassingFaultsAndFailsOnRefusals() throws Exception {
    JSONObject state = batch("lote-5", scriptedUrl(), write("palestra.m4a", 3000));
    // A 503 counts as passing: the worker returns retry, saves waiting_network with the server's
    // error text and shows it is waiting for a connection.
    replies.add(new String[] {"503", "{\"error\": \"Servidor em manutenção.\"}"});
    assertEquals(ListenableWorker.Result.retry(), work(state));
    JSONObject saved = ResumableUploadWorker.readState(app);
    assertEquals("waiting_network", saved.getString("uploadState"));
    assertEquals("Servidor em manutenção.", saved.getString("lastError"));
    assertEquals("0 de 1 enviados · aguardando conexão", text(notifications.get(notifications.size() - 1)));

    // A 400 is a refusal: the work fails with a message carrying the status, and the saved state
    // becomes error.
    replies.add(new String[] {"400", ""});
    assertEquals("O servidor recusou uma parte do envio (400).", work(state).getOutputData().getString("error"));
    assertEquals("error", ResumableUploadWorker.readState(app).getString("uploadState"));

    // A confirmed offset of 9999 lies past the 3000-byte file, so the worker fails instead of
    // following it.
    replies.add(new String[] {"200", "{\"nextOffset\": 9999}"});
    assertEquals("O servidor confirmou uma posição inválida para continuar o envio.", work(state).getOutputData().getString("error"));
  }

  @Test
  public void theWorkerFailsWhenTheSourceIsGone() throws Exception {
    // The source is deleted after the batch is built; the worker fails, naming the file, before
    // sending any request.
    File gone = write("sumiu.m4a", 10);
    JSONObject state = batch("lote-6", scriptedUrl(), gone);
    assertTrue(gone.delete());
    assertEquals("O material sumiu.m4a não está mais disponível no aparelho.", work(state).getOutputData().getString("error"));
    assertTrue(requests.isEmpty());
  }
}
