/*
 * Tests the recorder-share module as the JS side reaches it: opening the recorder, importing audio
 * shared into MainActivity at launch or later through onNewIntent, copying byte ranges for chunked
 * uploads, and persisting permissions for content URIs. Shared files are real temp files served
 * through RecorderFilesProvider, which setUp registers. module() fetches the module by name from
 * the application's React context, so the instance the activity feeds is the one the tests call.
 */
package br.com.melrador.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class XiaomiRecorderShareModuleTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private Application app;
  private XiaomiRecorderShareModule module;

  /** The module as the app's JS side reaches it: by its name, from the app's React context. */
  static XiaomiRecorderShareModule module() {
    // The cast holds because the application is MainApplication; its host builds the instance
    // manager, and with it the module, on first use and then reuses it.
    ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
    return (XiaomiRecorderShareModule) app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getNativeModule("XiaomiRecorderShare");
  }

  static Intent share(String action, Uri... uris) {
    Intent intent = new Intent(action).setType("audio/*");
    // A single URI with ACTION_SEND goes as one EXTRA_STREAM; every other case goes as an
    // ArrayList extra, the form ACTION_SEND_MULTIPLE uses.
    if (uris.length == 1 && Intent.ACTION_SEND.equals(action)) intent.putExtra(Intent.EXTRA_STREAM, uris[0]);
    else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
    return intent;
  }

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    module = module();
    // Registering the provider makes the content URIs from uriFor resolve in every test.
    Robolectric.setupContentProvider(RecorderFilesProvider.class, RecorderFilesProvider.AUTHORITY);
  }

  static File write(TemporaryFolder folder, String name, int size) throws Exception {
    byte[] bytes = new byte[size];
    // Example: for reuniao.m4a (11 chars), byte i is 31*i + 11 truncated to a byte, so bytes 0, 1,
    // 2 are 11, 42, 73; this keeps any copied range checkable against the source.
    for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + name.length());
    return Files.write(folder.getRoot().toPath().resolve(name), bytes).toFile();
  }

  private File write(String name, int size) throws Exception {
    return write(folder, name, size);
  }

  private SettledPromise consume() throws Exception {
    SettledPromise promise = new SettledPromise();
    module.consumeSharedAudio(promise);
    return promise.await();
  }

  @Test
  public void openRecorderStartsTheRecorderOrRejectsWithoutIt() throws Exception {
    SettledPromise missing = new SettledPromise();
    module.openRecorder(missing);
    // With no recorder installed, openRecorder rejects with OPEN_RECORDER.
    assertEquals("OPEN_RECORDER", missing.await().code);

    ComponentName recorder = RecorderFilesProvider.installRecorder(app);
    SettledPromise opened = new SettledPromise();
    module.openRecorder(opened);
    assertEquals(true, opened.await().value);
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(recorder, started.getComponent());
    // The recorder is started from the application context, so the intent must carry
    // FLAG_ACTIVITY_NEW_TASK.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void consumeSharedAudioImportsTheSharedRecordingsOnce() throws Exception {
    File first = write("reuniao.m4a", 3000);
    File second = write("palestra.m4a", 5000);
    Uri firstUri = RecorderFilesProvider.uriFor(first);
    // The jpg shared with the two recordings must be left out, and the ClipData repeats the first
    // URI, which must still be imported only once.
    Intent intent = share(Intent.ACTION_SEND_MULTIPLE, firstUri, RecorderFilesProvider.uriFor(second), RecorderFilesProvider.uriFor(write("foto.jpg", 100)));
    intent.setClipData(ClipData.newRawUri("", firstUri));
    Robolectric.buildActivity(MainActivity.class, intent).setup();

    ReadableArray imported = (ReadableArray) consume().value;
    assertEquals(2, imported.size());
    File[] sources = {first, second};
    for (int i = 0; i < 2; i++) {
      ReadableMap item = imported.getMap(i);
      File copy = new File(Uri.parse(item.getString("uri")).getPath());
      // Each recording is copied into filesDir/shared-recorder-audio under its display name, in
      // share order, and reported by a URI whose path is the copy, with the source's size and the
      // copy's mtime.
      assertEquals(new File(app.getFilesDir(), "shared-recorder-audio/" + sources[i].getName()), copy);
      assertArrayEquals(Files.readAllBytes(sources[i].toPath()), Files.readAllBytes(copy.toPath()));
      assertEquals(sources[i].getName(), item.getString("name"));
      assertEquals("audio/mp4", item.getString("mimeType"));
      assertEquals(sources[i].length(), (long) item.getDouble("size"));
      assertEquals(copy.lastModified(), (long) item.getDouble("modificationTime"));
    }
    // A second consume gives an empty list: each share is handed out once.
    assertEquals(0, ((ReadableArray) consume().value).size());
  }

  @Test
  public void aLauncherStartGivesNothingAndALaterShareArrivesThroughOnNewIntent() throws Exception {
    // A launcher start carries no stream, so nothing is imported.
    ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    assertEquals(0, ((ReadableArray) consume().value).size());

    // A share sent to the running activity arrives through onNewIntent, which the base activity
    // forwards to the React instance manager.
    activity.newIntent(share(Intent.ACTION_SEND, RecorderFilesProvider.uriFor(write("entrevista.m4a", 700))));
    ReadableArray imported = (ReadableArray) consume().value;
    assertEquals(1, imported.size());
    assertEquals("entrevista.m4a", imported.getMap(0).getString("name"));
    assertEquals(0, ((ReadableArray) consume().value).size());
  }

  private SettledPromise chunk(String source, double start, double size) throws Exception {
    SettledPromise promise = new SettledPromise();
    module.prepareUploadChunk(source, start, size, "reuniao.m4a", promise);
    return promise.await();
  }

  @Test
  public void prepareUploadChunkCopiesTheRangeAndRejectsBadRanges() throws Exception {
    File source = write("reuniao.m4a", 1000);
    byte[] bytes = Files.readAllBytes(source.toPath());
    // Bytes 100 to 299 of a 1000-byte file: size 200, total 1000.
    ReadableMap middle = (ReadableMap) chunk(RecorderFilesProvider.uriFor(source).toString(), 100, 200).value;
    assertArrayEquals(Arrays.copyOfRange(bytes, 100, 300), Files.readAllBytes(new File(Uri.parse(middle.getString("uri")).getPath()).toPath()));
    assertEquals(200, middle.getDouble("size"), 0);
    assertEquals(1000, middle.getDouble("total"), 0);

    // Starting at 900 and asking for 262144 bytes yields only the 100 left, and a file URI works
    // as well as a content one.
    ReadableMap last = (ReadableMap) chunk(Uri.fromFile(source).toString(), 900, 262144).value;
    assertArrayEquals(Arrays.copyOfRange(bytes, 900, 1000), Files.readAllBytes(new File(Uri.parse(last.getString("uri")).getPath()).toPath()));
    assertEquals(100, last.getDouble("size"), 0);

    // Both calls reject with PREPARE_UPLOAD_CHUNK: one starts at -1, the other at 1001, one byte
    // past the end of the 1000-byte file.
    assertEquals("PREPARE_UPLOAD_CHUNK", chunk(source.getPath(), -1, 10).code);
    assertEquals("PREPARE_UPLOAD_CHUNK", chunk(source.getPath(), 1001, 10).code);
  }

  @Test
  public void retainCurationReferencesKeepsContentUrisOnly() throws Exception {
    Uri content = RecorderFilesProvider.uriFor(write("reuniao.m4a", 10));
    SettledPromise retained = new SettledPromise();
    // Of a content URI and a file URI, only the content one ends up among the persisted
    // permissions.
    module.retainCurationReferences("[{\"uri\": \"" + content + "\"}, {\"uri\": \"file:///sdcard/foto.jpg\"}]", retained);
    assertEquals(true, retained.await().value);
    assertEquals(1, app.getContentResolver().getPersistedUriPermissions().size());
    assertEquals(content, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());

    SettledPromise broken = new SettledPromise();
    // Unparsable JSON rejects with RETAIN_CURATION and leaves no value.
    module.retainCurationReferences("not json", broken);
    assertEquals("RETAIN_CURATION", broken.await().code);
    assertNull(broken.value);
  }
}
