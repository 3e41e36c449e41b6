/*
 * Drives AudioCacheService through Robolectric against a local HttpServer with three endpoints: a
 * complete audio body, an HTML page, and an audio body that stalls until the release latch opens.
 * Each test starts commands or calls the service directly, then plays Android's part by handing
 * every queued started-service intent to one controller per service class and idling that
 * service's worker looper and the main looper. Results are checked through getStatus, files on
 * disk, the listener, and the broadcasts the shadow application recorded, picked out by action
 * suffix.
 */
package com.Ha.Qur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** AudioCacheService as Android starts it, with a small HTTP server on 127.0.0.1 as the remote host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Action and extra names are built by appending a suffix, as in ACTION + "DOWNLOAD";
	 * broadcasts() matches recorded actions against BROADCAST plus a suffix the same way.
	 */
	private static final String ACTION = "com.Ha.Qur.AudioCache.action.";
	private static final String BROADCAST = "com.Ha.Qur.AudioCache.broadcast.";
	private static final String EXTRA = "com.Ha.Qur.extra.";
	/**
	 * The body every audio endpoint sends. A downloaded file must read back equal to it as UTF-8,
	 * and /slow.mp3 sends it twice.
	 */
	private static final byte[] AUDIO = "ID3 not really audio, but bytes to keep".getBytes(StandardCharsets.UTF_8);

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Keeps /slow.mp3 waiting between its two writes. cancelStopsARunningDownload opens it, and
	 * tearDown opens it again, so a waiting handler never sits out the full ten-second wait.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * One controller per service class, so repeated intents for a class reach the same instance,
	 * as they would reach a running service; startService fills it with computeIfAbsent.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; url() reads it back from server.getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/audio.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// A fixed length equal to AUDIO, so the client gets the whole body and a normal end of
			// stream.
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		server.createContext("/page.html", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			// Length 0 sends a chunked body of any length. The text/html type is what the error
			// test expects the service to refuse.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html></html>".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// Chunked body whose first part is flushed at once, so the service can reach
			// DOWNLOADING while the handler waits on release. The second part follows only after
			// the latch opens or ten seconds pass.
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();
			body.write(AUDIO);
			body.flush();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set and still writes the rest of the body.
				Thread.currentThread().interrupt();
			}
			body.write(AUDIO);
			exchange.close();
		});
		server.start();
		// Storage must be mounted for a download to start; noDownloadForAnEmptyUriOrWithoutStorage
		// switches it to removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Created but not started; tests start it through start() or call its methods directly.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After public void tearDown() {
		// Opens the latch first, so a /slow.mp3 handler that is still waiting can finish before
		// stop(0) closes the server with no delay.
		release.countDown();
		server.stop(0);
	}

	@Test public void downloadFetchesTheBodyIntoTheCache() throws Exception {
		List<CacheStatus> heard = new ArrayList<>();
		service.setListener((uri, status) -> heard.add(status));
		String uri = url("/audio.mp3");
		// The request only queues the item. The fetch runs once runStartedServices delivers the
		// intents the service started.
		start(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true));
		assertEquals(CacheStatus.QUEUED, service.getStatus(uri));
		runStartedServices();

		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
		assertTrue(service.isCached(uri));
		assertEquals(new String(AUDIO, StandardCharsets.UTF_8), read(service.getFilePath(uri)));
		// The listener hears the three transitions in order. Each one is also broadcast as
		// STATUS_CHANGE, which gives three broadcasts.
		assertEquals(List.of(CacheStatus.QUEUED, CacheStatus.DOWNLOADING, CacheStatus.DOWNLOADED), heard);
		assertEquals(3, broadcasts("STATUS_CHANGE").size());
		assertNotNull(last("DOWNLOADING"));
		// The AUTOPLAY extra from the request is carried through to the DOWNLOADED broadcast.
		assertTrue(last("DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));

		SoundboardBinder binder = (SoundboardBinder) service.onBind(new Intent(context, AudioCacheService.class));
		assertSame(service, binder.getService());
	}

	@Test public void aCachedItemIsNotFetchedAgainUnlessOverwritten() throws Exception {
		String uri = url("/audio.mp3");
		service.download(uri, false, false);
		runStartedServices();

		// A second download of a cached item without overwrite returns true but starts no service.
		// The status becomes READY, and ALREADY_IN_CACHE carries the file path.
		assertTrue(service.download(uri, false, false));
		assertEquals(CacheStatus.READY, service.getStatus(uri));
		assertEquals(service.getFilePath(uri), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertNull(shadowOf(context).getNextStartedService());

		// With overwrite set, the same item is queued and fetched again.
		assertTrue(service.download(uri, true, false));
		assertEquals(CacheStatus.QUEUED, service.getStatus(uri));
		runStartedServices();
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
	}

	@Test public void noDownloadForAnEmptyUriOrWithoutStorage() {
		// An empty URI is refused. With storage removed, a valid URI is refused as well, and
		// neither case starts any service.
		assertFalse(service.download("", false, false));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(service.download(url("/audio.mp3"), false, false));
		assertNull(shadowOf(context).getNextStartedService());
	}

	@Test public void aRefusedTypeAnHttpErrorOrNoHostEndInError() throws Exception {
		int closedPort;
		// Binds a free port and closes the socket at once, so nothing listens there afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Three failures: a text/html body, a path the server has no context for, and a port with
		// no listener.
		String[] uris = { url("/page.html"), url("/missing.mp3"), "http://127.0.0.1:" + closedPort + "/audio.mp3" };
		for (String uri : uris) {
			service.download(uri, false, false);
			runStartedServices();
			// The URI is passed as the assertion message, so a failure names the case that broke.
			assertEquals(uri, CacheStatus.ERROR, service.getStatus(uri));
			Intent error = last("ERROR");
			assertEquals(service.getFilePath(uri), error.getStringExtra(EXTRA + "FILE"));
			assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
			// No partial file may remain at the item's path after an error.
			assertFalse(new File(service.getFilePath(uri)).exists());
		}
		// The first ERROR broadcast comes from /page.html and must mention the refused content
		// type; the last one's message serves only as the failure text.
		assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"), broadcasts("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertNull(last("DOWNLOADED"));
	}

	@Test public void cancelStopsARunningDownload() throws Exception {
		String uri = url("/slow.mp3");
		service.download(uri, false, false);
		// Starts the downloader without idling it, then polls until the service reports
		// DOWNLOADING. /slow.mp3 allows that once its first flushed part arrives.
		ServiceController<? extends Service> downloader = startService(shadowOf(context).getNextStartedService());
		waitFor(() -> service.getStatus(uri) == CacheStatus.DOWNLOADING);

		// The cancel goes out as another started intent and is handed over without idling. After
		// that the latch opens so the stalled body can finish.
		service.cancelDownload(uri);
		startService(shadowOf(context).getNextStartedService());
		release.countDown();
		// Only now do the downloader's worker and main loopers drain, and the test expects the
		// cancel to have taken effect.
		idle(downloader.get());

		assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
		// Neither the final file nor the temporary file may remain.
		assertFalse(new File(service.getTempPath(uri)).exists());
	}

	@Test public void aCancelThatComesAfterTheBodyWasReadLeavesTheNextDownloadAlone() throws Exception {
		String uri = url("/audio.mp3");
		service.download(uri, false, false);
		ServiceController<? extends Service> downloader = startService(shadowOf(context).getNextStartedService());
		// Drains only the downloader's worker looper, so the body is read in full. It then runs a
		// single main-looper task, after which the status must still read DOWNLOADING.
		shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(CacheStatus.DOWNLOADING, service.getStatus(uri));

		// The cancel comes after the body was read. Delivering it idles both loopers, and the item
		// still ends as DOWNLOADED.
		service.cancelDownload(uri);
		deliver(shadowOf(context).getNextStartedService());
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
		// Deletes the file so the overwrite download must fetch it again. Ending as DOWNLOADED
		// with the same content shows the late cancel did not stop this new download.
		new File(service.getFilePath(uri)).delete();
		service.download(uri, true, false);
		runStartedServices();
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
		assertEquals(new String(AUDIO, StandardCharsets.UTF_8), read(service.getFilePath(uri)));
	}

	@Test public void deleteRemovesTheCachedFile() throws Exception {
		String uri = url("/audio.mp3");
		service.download(uri, false, false);
		runStartedServices();
		String path = service.getFilePath(uri);

		// No runStartedServices follows DELETE, so waitFor polls until DELETED is broadcast. The
		// item then reads as not cached, with status READY.
		start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri));
		waitFor(() -> last("DELETED") != null);
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		assertEquals(CacheStatus.READY, service.getStatus(uri));

		// Marks the item cached again and puts a non-empty directory at its path. deleteItem
		// returns true, but File.delete cannot remove a non-empty directory, so ERROR names the
		// path and the item stays cached.
		service.setDownloaded(uri, true);
		assertTrue(new File(path, "inside").mkdirs());
		assertTrue(service.deleteItem(uri));
		waitFor(() -> last("ERROR") != null);
		assertEquals(path, last("ERROR").getStringExtra(EXTRA + "FILE"));
		assertTrue(service.isCached(uri));
	}

	@Test public void aSavedCacheLoadsBackWithTheSameItems() throws Exception {
		String uri = url("/audio.mp3");
		service.download(uri, false, false);
		runStartedServices();
		start(new Intent(ACTION + "SAVE_CACHE"));
		runStartedServices();
		// Without a FILENAME extra, saving uses com.Ha.Qur_cache.dat, and the later load uses it
		// too.
		assertEquals("com.Ha.Qur_cache.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

		CacheStore before = service.cache;
		start(new Intent(ACTION + "LOAD_CACHE"));
		runStartedServices();
		assertEquals("com.Ha.Qur_cache.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		// Loading puts a new object in service.cache, so the references differ, yet the item is
		// still there as DOWNLOADED.
		assertTrue(service.cache != before);
		assertTrue(service.isCached(uri));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));

		int changes = broadcasts("STATUS_CHANGE").size();
		// A status change on the reloaded cache is still broadcast, exactly once.
		service.setStatus(uri, CacheStatus.READY);
		assertEquals(changes + 1, broadcasts("STATUS_CHANGE").size());

		// Loading a missing file broadcasts ERROR and keeps the current cache, whose item still
		// reads READY.
		start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.dat"));
		runStartedServices();
		assertNotNull(last("ERROR"));
		assertSame(CacheStatus.READY, service.getStatus(uri));
	}

	@Test public void switchSavesTheLoadedCacheFirstAndIgnoresStaleReplies() throws Exception {
		String kept = url("/audio.mp3");
		// empty.dat is saved before kept is added, and full.dat after, so the two files differ
		// only in that item.
		start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "empty.dat"));
		runStartedServices();
		service.download(kept, false, false);
		start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "full.dat"));
		runStartedServices();
		// Switching to empty.dat loads a cache without kept.
		service.switchCache("empty.dat");
		runStartedServices();
		assertFalse(service.hasItem(kept));

		// The switch back first starts a save of the loaded cache under its own name, empty.dat. A
		// download requested meanwhile is held undelivered.
		service.switchCache("full.dat");
		Intent save = shadowOf(context).getNextStartedService();
		assertEquals("empty.dat", save.getStringExtra(EXTRA + "FILENAME"));
		String late = url("/audio.mp3?late");
		service.download(late, false, false);
		Intent lateDownload = shadowOf(context).getNextStartedService();
		// The load of full.dat, handled by AudioCacheLoader, starts only once that save is
		// delivered.
		deliver(save);
		Intent load = shadowOf(context).getNextStartedService();
		assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
		deliver(load);
		assertTrue(service.hasItem(kept));
		assertEquals("full.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));

		// The download requested during the switch is delivered after full.dat is loaded. late is
		// not added, and the last DOWNLOADED broadcast still belongs to kept.
		deliver(lateDownload);
		assertFalse(service.hasItem(late));
		assertEquals(kept, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));

		// A hand-made LOADED reply for empty.dat, which is no longer the target, carries an empty
		// AudioCacheMap. Once the main looper runs the receivers, kept is still present, so this
		// reply did not replace the cache.
		Intent staleLoad = new Intent("com.Ha.Qur.AudioCacheLoader.broadcast.LOADED").putExtra(EXTRA + "FILENAME", "empty.dat")
				.putExtra(EXTRA + "AUDIO_CACHE", new AudioCacheMap());
		context.sendBroadcast(staleLoad);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.hasItem(kept));
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Sends the intent to the created AudioCacheService with start id 1; whatever it starts in
	 * turn stays queued.
	 */
	private void start(Intent intent) {
		controller.withIntent(intent).startCommand(0, 1);
	}

	/** Android's part: each service started on the way gets its intent and runs, in order. */
	private void runStartedServices() {
		Intent next;
		// Loops until the shadow queue is empty, so services started while earlier ones are
		// delivered get delivered too.
		while ((next = shadowOf(context).getNextStartedService()) != null) {
			deliver(next);
		}
	}

	/** Hands the intent to the running instance of its service (created at first) and lets it work. */
	private void deliver(Intent intent) {
		idle(startService(intent).get());
	}

	/**
	 * Finds the service class from the intent's component name; a class that cannot be loaded
	 * fails the test as an AssertionError.
	 */
	private ServiceController<? extends Service> startService(Intent intent) {
		Class<? extends Service> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// Reuses or creates the controller for that class and starts it with the intent; the
		// worker looper is not idled here.
		return running.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).withIntent(intent).startCommand(0, 1);
	}

	private static void idle(Service worker) {
		// The worker looper is read by reflection from mServiceLooper. Idling it runs the queued
		// work; idling the main looper then runs posted callbacks and receivers.
		Looper looper = ReflectionHelpers.getField(worker, "mServiceLooper");
		shadowOf(looper).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times with 10 ms sleeps, about five seconds, running main-looper work
		// each time. The final assert fails the test if the condition never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private List<Intent> broadcasts(String what) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : shadowOf(context).getBroadcastIntents()) {
			// Matches the whole action with equals, so "DOWNLOAD" never picks up DOWNLOADED
			// broadcasts.
			if ((BROADCAST + what).equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	private Intent last(String what) {
		List<Intent> found = broadcasts(what);
		// Returns null when none was sent, which lets tests assert that something never happened.
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	private static String read(String path) throws Exception {
		// Reads the whole file as UTF-8 for comparison with AUDIO.
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}
}
