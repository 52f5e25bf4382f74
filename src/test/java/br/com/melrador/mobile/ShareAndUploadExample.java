/*
 * Shared test helpers plus a runnable walkthrough that calls the module in the order the JS side
 * would and prints each promise's outcome. The walkthrough turns the share.files paths into
 * recorder content URIs and launches MainActivity with them. It then imports the shared
 * recordings, prepares a first chunk, retains curation references and tries to open the recorder.
 * With upload.url set it also enqueues an upload of the imported recordings and runs its work.
 * initializeWorkManager has to run before any enqueue, and runWork expects the batch's unique work
 * to exist already.
 */
package br.com.melrador.mobile;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * The start. Robolectric creates the app from its manifest; this does the hosts' part (the phone's recorder
 * app and its share, WorkManager's scheduler) and calls the module as the app's JS would. Run by the README's
 * command with -Dshare.files=a,b,... [-Drecorder.installed=true] [-Dupload.url=... -Dupload.token=... -Dupload.batch=...].
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndUploadExample {
  /**
   * The synchronous executor runs work inline, so work allowed to run finishes inside the calling
   * thread.
   */
  static void initializeWorkManager(Context context) {
    WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
  }

  /** Lets the network constraint be met, so that WorkManager runs the batch's work once. */
  static WorkInfo runWork(Context context, String batchId) throws Exception {
    WorkManager workManager = WorkManager.getInstance(context);
    // Work is looked up by its unique name, UNIQUE_PREFIX plus batch id; get(0) throws if nothing
    // was enqueued for that batch.
    WorkInfo work = workManager.getWorkInfosForUniqueWork(ResumableUploadWorker.UNIQUE_PREFIX + batchId).get().get(0);
    // Meeting the constraints sets off the run; with the synchronous executor it is over by the
    // next line, so the returned info holds its end state or a pending retry.
    WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
    return workManager.getWorkInfoById(work.getId()).get();
  }

  static SettledPromise call(String method, Consumer<Promise> call) throws Exception {
    SettledPromise promise = new SettledPromise();
    // await blocks up to 30 seconds and throws if the promise is still pending, so the printed
    // line always shows a settled outcome.
    call.accept(promise);
    System.out.println(method + ": " + promise.await());
    return promise;
  }

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    initializeWorkManager(app);
    Robolectric.setupContentProvider(RecorderFilesProvider.class, RecorderFilesProvider.AUTHORITY);
    // Without recorder.installed, openRecorder is expected to reject, and the walkthrough only
    // prints that.
    if (Boolean.getBoolean("recorder.installed")) RecorderFilesProvider.installRecorder(app);
    // Each comma-separated path, trimmed, becomes a content URI of the recorder provider; with
    // share.files unset, split throws NullPointerException.
    Uri[] shared = Arrays.stream(System.getProperty("share.files").split(",")).map(path -> RecorderFilesProvider.uriFor(new File(path.trim()))).toArray(Uri[]::new);
    // The files are always shared as SEND_MULTIPLE, even when there is only one.
    Robolectric.buildActivity(MainActivity.class, XiaomiRecorderShareModuleTest.share(Intent.ACTION_SEND_MULTIPLE, shared)).setup();
    XiaomiRecorderShareModule module = XiaomiRecorderShareModuleTest.module();

    // Each imported recording becomes curation entry gravacao-<index>; size and modificationTime
    // arrive as doubles and are cast back to long.
    ReadableArray recordings = (ReadableArray) call("consumeSharedAudio", module::consumeSharedAudio).value;
    JSONArray selected = new JSONArray();
    for (int index = 0; index < recordings.size(); index++) {
      ReadableMap recording = recordings.getMap(index);
      selected.put(new JSONObject().put("id", "gravacao-" + index).put("uri", recording.getString("uri")).put("title", recording.getString("name"))
          .put("mimeType", recording.getString("mimeType")).put("sizeBytes", (long) recording.getDouble("size")).put("creationTime", (long) recording.getDouble("modificationTime")));
    }
    if (recordings.size() > 0) {
      ReadableMap first = recordings.getMap(0);
      // Asks for the first 262144 bytes (256 KiB) of the first recording; a shorter file gives a
      // shorter chunk.
      call("prepareUploadChunk", promise -> module.prepareUploadChunk(first.getString("uri"), 0, 262144, first.getString("name"), promise));
    }
    call("retainCurationReferences", promise -> module.retainCurationReferences(selected.toString(), promise));
    // A null code means openRecorder resolved, so the started intent is printed.
    if (call("openRecorder", module::openRecorder).code == null) System.out.println("started: " + Shadows.shadowOf(app).getNextStartedActivity());

    String url = System.getProperty("upload.url");
    // Without upload.url the walkthrough stops here, before any upload.
    if (url == null) return;
    // The default batch id is lote-<current epoch millis>, so separate runs get separate batches.
    String batchId = System.getProperty("upload.batch", "lote-" + System.currentTimeMillis());
    // With upload.token unset, JSONObject.put with null removes the key, so the state carries no
    // token.
    String state = new JSONObject().put("batchId", batchId).put("uploadBaseUrl", url).put("uploadToken", System.getProperty("upload.token")).put("selected", selected).toString();
    call("enqueueResumableUpload", promise -> module.enqueueResumableUpload(state, promise));
    WorkInfo work = runWork(app, batchId);
    // Up to three runs in all: a run ending in retry leaves the work unfinished, and each runWork
    // lets it go again.
    for (int tries = 1; tries < 3 && !work.getState().isFinished(); tries++) work = runWork(app, batchId);
    System.out.println("work: " + work.getState() + " " + work.getOutputData().getKeyValueMap());
    call("getResumableUploadStatus", module::getResumableUploadStatus);
    call("resumeResumableUpload", module::resumeResumableUpload);
  }
}
