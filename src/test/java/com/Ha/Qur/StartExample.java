/*
 * Walks the app through the launcher activity, Audio63964_PlaylistManager, AudioCacheService and
 * SoundboardService in turn, printing what each returns. start keeps one created controller per
 * service class in running, so every later intent to that class reaches the same instance. deliver
 * then idles that service's own looper and the main looper, so that the work and the broadcasts
 * happen before anything is printed. broadcastsSeen counts how many broadcasts are already
 * printed, so each print lists only the new ones. The download step fetches from a local HTTP
 * server on a free port, and the server stops even if that step throws.
 */
package com.Ha.Qur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start, run by the README's start command (kept out of the normal test run). Robolectric
 * plays Android: this class does Android's part and no more, and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * One created controller per service class, which is where start looks up the instance to send
	 * each intent to.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * How many of the application's broadcast intents have already been printed.
	 */
	private int broadcastsSeen;

	@Test public void start() throws Exception {
		System.out.println("== Launcher activity");
		// The launch intent comes from the package manager's answer for this package. asSubclass
		// throws if its class is not a PodcastPreferences.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends PodcastPreferences> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(PodcastPreferences.class);
		ActivityController<? extends PodcastPreferences> screen = Robolectric.buildActivity(launcher, launch).setup();
		System.out.println(launcher.getSimpleName() + ": title \"" + screen.get().getSupportActionBar().getTitle()
				+ "\", play mode summary \"" + screen.get().findPreference("DEFAULT_PLAY_MODE").getSummary()
				+ "\", default play mode " + PodcastPreferences.getDefaultPlayMode(context));
		// The screen is paused and stopped before printing, so broadcasts sent while it stopped
		// are listed too.
		screen.pause().stop();
		printBroadcasts();

		System.out.println("== Audio63964_PlaylistManager");
		// A current playlist must be set first so that SAVE has something to write.
		Audio63964_PlaylistManager.setCurrentPlaylist(new PlaylistExpander("example", "Example playlist")
				.withDescription("Set by the example").build());
		String action = "com.Ha.Qur.Audio63964.PlaylistManager.action.";
		String extra = "com.Ha.Qur.PlaylistManager.extra.";
		// SAVE writes the current playlist to example.dat in app storage, and the printed length
		// shows its size. LOAD then reads that same file back.
		deliver(new Intent(action + "SAVE").setClass(context, Audio63964_PlaylistManager.class).putExtra(extra + "FILENAME", "example.dat"));
		System.out.println("file example.dat: " + context.getFileStreamPath("example.dat").length() + " bytes");
		deliver(new Intent(action + "LOAD").setClass(context, Audio63964_PlaylistManager.class).putExtra(extra + "FILENAME", "example.dat"));
		// EXPAND is given four array resources: files, titles, descriptions and track types.
		deliver(new Intent(action + "EXPAND").setClass(context, Audio63964_PlaylistManager.class)
				.putExtra(extra + "FILES_RES_ID", R.array.playlist_files).putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
		// get(0) throws if the expanded playlist has no tracks.
		Playlist expanded = Audio63964_PlaylistManager.getCurrentPlaylist();
		System.out.println("status " + Audio63964_PlaylistManager.getStatus(context) + "; \"" + expanded.getTitle() + "\" has "
				+ expanded.getTracks().size() + " tracks, the first \"" + expanded.getTracks().get(0).title + "\"");

		System.out.println("== AudioCacheService");
		byte[] body = "example audio bytes".getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system choose a free port, which the URI below reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/example.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// The declared length is exactly the body's byte count, so the response is complete
			// after one write.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// Storage is reported as mounted before the download starts.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/example.mp3";
			AudioCacheService cache = (AudioCacheService) start(new Intent("com.Ha.Qur.AudioCache.action.DOWNLOAD")
					.setClass(context, AudioCacheService.class).putExtra("com.Ha.Qur.extra.FROM_URI", uri)).get();
			// This status is read before any queued service start is handed on.
			System.out.println("status after DOWNLOAD: " + cache.getStatus(uri));
			// Every service start queued on the application context is delivered here. The file
			// path and size printed next show what was written.
			runStartedServices();
			File file = new File(cache.getFilePath(uri));
			System.out.println("status " + cache.getStatus(uri) + "; " + file + ": " + file.length() + " bytes");
		} finally {
			// A delay of 0 stops the server at once, whether or not the download step threw.
			server.stop(0);
		}

		System.out.println("== SoundboardService");
		String song = "http://127.0.0.1/example-song.mp3";
		// The song is registered as 60000 ms of media so that the fake player can prepare and play
		// it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60000, 0));
		for (Intent intent : new Intent[] {
				new Intent(SoundboardService.ActionUrl, Uri.parse(song)).putExtra(AudioService.EXTRA_TITLE, "Example song"),
				new Intent(SoundboardService.ActionPause), new Intent(SoundboardService.ActionStop) }) {
			// All three intents reach the same service instance through start. Idling the main
			// looper lets the player callbacks run before the state and notifications are printed.
			SoundboardService player = (SoundboardService) start(intent.setClass(context, SoundboardService.class)).get();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println(intent.getAction() + ": state " + player.playbackState + ", notifications " + notifications());
		}
	}

	/** Android's part: the running instance of the intent's service, created at first, gets the intent. */
	private ServiceController<? extends Service> start(Intent intent) throws ClassNotFoundException {
		// The intent must name its component, since the class to run is read from it.
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		// The service is built and created only the first time its class is seen.
		ServiceController<? extends Service> service = running.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
		// The start id is the number of distinct services so far, not a count of calls. For
		// example, the third service class gets 3 on every intent it receives.
		return service.withIntent(intent).startCommand(0, running.size());
	}

	/** Starts the service, lets its worker thread handle the intent, then delivers the broadcasts. */
	private void deliver(Intent intent) throws ClassNotFoundException {
		Service service = start(intent).get();
		// The private mServiceLooper field is read by reflection and idled, which runs the
		// intent's work on that looper. A service without the field fails here.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		// The main looper is idled second, so that whatever the work posted there runs before the
		// broadcasts are printed.
		shadowOf(Looper.getMainLooper()).idle();
		printBroadcasts();
	}

	/** Hands each service that another one started the intent it was sent. */
	private void runStartedServices() throws ClassNotFoundException {
		// Each delivery can queue further starts, and the loop keeps taking them until none are
		// left.
		for (Intent next; (next = shadowOf(context).getNextStartedService()) != null; ) {
			deliver(next);
		}
	}

	private void printBroadcasts() {
		java.util.List<Intent> sent = shadowOf(context).getBroadcastIntents();
		// Only broadcasts past broadcastsSeen are printed. For example, with 3 seen and 5 sent,
		// the ones at indexes 3 and 4 are printed.
		for (Intent broadcast : sent.subList(broadcastsSeen, sent.size())) {
			String status = broadcast.getStringExtra("com.Ha.Qur.PlaylistManager.extra.STATUS");
			// The playlist manager's status extra is tried first, then the other status extra
			// name.
			status = status != null ? status : broadcast.getStringExtra("com.Ha.Qur.extra.STATUS");
			System.out.println("  broadcast " + broadcast.getAction() + (status != null ? " " + status : ""));
		}
		broadcastsSeen = sent.size();
	}

	private String notifications() {
		StringBuilder shown = new StringBuilder("[");
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification notification : manager.getActiveNotifications()) {
			// A length above 1 means an entry follows the opening bracket, so the separator goes
			// before every entry except the first.
			shown.append(shown.length() > 1 ? ", " : "").append(notification.getId()).append(": \"")
					.append(notification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).append('"');
		}
		return shown.append(']').toString();
	}
}
