/*
 * Runs the same tests against each of eleven manager services, loaded by a class name built from
 * the number and paired with the attributes its EXPAND copies. Each intent gets that manager's own
 * action prefix and runs on a new service instance, whose worker and main loopers are idled before
 * any assertion. Results come from recorded broadcasts and from the manager's static methods,
 * found by reflection under either of two names, so managers that name them differently share one
 * test. storeStatus writes the manager's shared preferences directly to set the status its readers
 * report.
 */
package com.Ha.Qur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Each action of the eleven playlist managers, started as Android starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

	/**
	 * Extras use one prefix for every manager, unlike actions, which carry the manager's number.
	 */
	private static final String EXTRA = "com.Ha.Qur.PlaylistManager.extra.";

	/**
	 * {0} labels each run with the manager's number.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each manager with the attributes its EXPAND copies from the current playlist.
		return Arrays.asList(new Object[][] {
			{ "63964", "Description Properties Settings Extras" },
			{ "63965", "Description Properties Settings Extras" },
			{ "63976", "Description Author ImageUrl Language" },
			{ "63980", "Description Author ImageUrl Language" },
			{ "63981", "Source LinkType Description" },
			{ "66729", "Source LinkType Description" },
			{ "66730", "Description Tracks Properties Settings" },
			{ "66731", "Description Tracks Properties Settings" },
			{ "66732", "Description Tracks Properties Settings" },
			{ "66734", "Description Tracks Properties Settings" },
			{ "66735", "Tracks CurrentTrackIndex Shuffled RepeatMode" },
		});
	}

	private final String number;
	private final List<String> copied;
	private final Class<? extends IntentService> manager;
	private final Application context = RuntimeEnvironment.getApplication();

	@SuppressWarnings("unchecked")
	public PlaylistManagersTest(String number, String copied) throws ClassNotFoundException {
		this.number = number;
		// Splits the space-separated list; whether it contains Tracks decides where resource
		// tracks land after expansion.
		this.copied = Arrays.asList(copied.split(" "));
		// A class name that does not resolve fails the constructor with ClassNotFoundException.
		this.manager = (Class<? extends IntentService>) Class.forName("com.Ha.Qur.Audio" + number + "_PlaylistManager");
	}

	@Test public void saveThenLoadGivesTheSamePlaylistBack() throws Exception {
		Playlist playlist = samplePlaylist();
		setCurrent(playlist);
		// Saves the playlist set as current into list.dat in the app's private files.
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.dat"));
		assertEquals("PLAYLIST_SAVED", lastBroadcast());
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(context.getFileStreamPath("list.dat").exists());

		// Clears the current playlist, so whatever current() returns after LOAD came from the
		// file.
		setCurrent(null);
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.dat"));
		assertEquals("PLAYLIST_LOADED", lastBroadcast());
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = current();
		// Compares every scalar and map attribute through its getter; tracks are checked only by
		// the first file name.
		for (String attribute : "Id Title Description Author ImageUrl Language Source LinkType Properties Settings Extras CurrentTrackIndex Shuffled RepeatMode".split(" ")) {
			assertEquals(attribute, read(playlist, attribute), read(loaded, attribute));
		}
		assertEquals("01.mp3", loaded.getTracks().get(0).file);
	}

	@Test public void loadReportsWhyNothingWasLoaded() throws Exception {
		setCurrent(samplePlaylist());
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.dat"));
		// Sleeps past the 10 ms limit below, so the saved file is STALE. With a limit of 0, the
		// same file loads.
		Thread.sleep(20);
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcastWithStatus());
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertEquals("PLAYLIST_LOADED", lastBroadcast());

		run(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.dat"));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcastWithStatus());

		// Bytes that are not an object stream, so the load fails as ERROR_LOADING rather than
		// NOT_FOUND.
		try (FileOutputStream out = context.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", "bad.dat"));
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastBroadcastWithStatus());

		// A LOAD without a file name broadcasts ERROR rather than PLAYLIST_NOT_LOADED.
		run(intent("LOAD"));
		assertEquals("ERROR ERROR_LOADING", lastBroadcastWithStatus());
	}

	@Test public void expandAddsTheResourceTracksAndKeepsWhatItCopies() throws Exception {
		Playlist playlist = samplePlaylist();
		setCurrent(playlist);
		// Expands from the four string-array resources. With SAVE_AFTER_EXPANDING set, the last
		// two broadcasts must be EXPANDED and then SAVED.
		run(expandIntent().putExtra(EXTRA + "FILENAME", "expanded.dat").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		List<String> actions = broadcastActions();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions.subList(actions.size() - 2, actions.size()));
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(context.getFileStreamPath("expanded.dat").exists());

		Playlist expanded = current();
		assertEquals("list-1", expanded.getId());
		assertEquals("My list", expanded.getTitle());
		// When the copied list includes Tracks, the sample's single track stays ahead of the three
		// resource tracks. Example: kept=1 gives four tracks with the second resource track at
		// index 2; kept=0 gives three, with it at index 1.
		int kept = copied.contains("Tracks") ? 1 : 0;
		assertEquals(kept + 3, expanded.getTracks().size());
		assertEquals("002.mp3", expanded.getTracks().get(kept + 1).file);
		assertEquals("Track 2", expanded.getTracks().get(kept + 1).title);
		assertEquals('a', expanded.getTracks().get(kept + 1).type);
		// Tracks is skipped because its list grows; every other copied attribute must equal the
		// original's.
		for (String attribute : copied) {
			if (!attribute.equals("Tracks")) {
				assertEquals(attribute, read(playlist, attribute), read(expanded, attribute));
			}
		}
	}

	@Test public void withNoPlaylistExpandAndSaveReportErrors() throws Exception {
		// With no current playlist, both EXPAND and SAVE report errors. SAVE with a playlist but
		// no FILENAME also ends in ERROR_SAVING.
		setCurrent(null);
		run(expandIntent());
		assertEquals("ERROR ERROR_EXPANDING", lastBroadcastWithStatus());
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.dat"));
		assertEquals("ERROR ERROR_SAVING", lastBroadcastWithStatus());
		setCurrent(samplePlaylist());
		run(intent("SAVE"));
		assertEquals("ERROR ERROR_SAVING", lastBroadcastWithStatus());
	}

	@Test public void cancelWinsOverALoadOrExpansion() throws Exception {
		setCurrent(samplePlaylist());
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.dat"));
		Playlist before = current();

		// Built once and started three times, so CANCEL, LOAD and EXPAND reach the same instance
		// in order with start ids 1, 2 and 3. Nothing runs until idle drains its worker looper.
		ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
		controller.withIntent(intent("CANCEL")).startCommand(0, 1);
		controller.withIntent(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.dat")).startCommand(0, 2);
		idle(controller.get());
		// The CANCEL queued ahead of it makes the load report CANCELLED_LOADING and leaves the
		// very same playlist object current.
		assertEquals("ERROR CANCELLED_LOADING", lastBroadcastWithStatus());
		assertSame(before, current());

		// Counts the broadcasts first, so the expansion's single broadcast can be found by index.
		int sent = broadcasts().size();
		controller.withIntent(expandIntent()).startCommand(0, 3);
		idle(controller.get());
		// With no new CANCEL, the expansion still ends as CANCELLED_EXPANDING and sends exactly
		// one broadcast, which names the current playlist's id.
		assertEquals(sent + 1, broadcasts().size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		Intent cancelled = broadcasts().get(sent);
		assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
		assertEquals("list-1", cancelled.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertSame(before, current());
	}

	@Test public void statusReadsFollowTheStoredStatus() throws Exception {
		// A fresh manager reads UNKNOWN. After loading a missing file it reads NOT_FOUND, and all
		// three checks are false.
		assertEquals(PlaylistStatus.UNKNOWN, status());
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.dat"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertFalse(check("isExpanding") || check("isLoadingOrExpanding", "isLoading") || check("isSavingOrExpanding", "isSaving"));

		// EXPANDING must count as both loading and saving, LOADING only as loading, and SAVING
		// only as saving.
		storeStatus(PlaylistStatus.EXPANDING);
		assertTrue(check("isExpanding") && check("isLoadingOrExpanding", "isLoading") && check("isSavingOrExpanding", "isSaving"));
		storeStatus(PlaylistStatus.LOADING);
		assertTrue(!check("isExpanding") && check("isLoadingOrExpanding", "isLoading") && !check("isSavingOrExpanding", "isSaving"));
		storeStatus(PlaylistStatus.SAVING);
		assertTrue(!check("isExpanding") && !check("isLoadingOrExpanding", "isLoading") && check("isSavingOrExpanding", "isSaving"));
	}

	private static Playlist samplePlaylist() {
		// A throwaway expander supplies a one-track list whose file is 01.mp3.
		Playlist source = new PlaylistExpander("seed", "seed").withTracks(new String[] { "01.mp3" }, null, null, null).build();
		// Gives every compared attribute a non-default value, so a dropped attribute shows up as a
		// mismatch.
		PlaylistExpander expander = new PlaylistExpander("list-1", "My list").withDescription("About it").withAuthor("An author")
				.withImageUrl("http://127.0.0.1/image.png").withLanguage("ar").withSource("remote").withLinkType("stream")
				.withProperties(java.util.Collections.singletonMap("p", "1")).withSettings(java.util.Collections.singletonMap("s", "2"))
				.withExtras(java.util.Collections.singletonMap("e", "3")).withTracks(source.getTracks())
				.withCurrentTrackIndex(0).withShuffle(true).withRepeatMode(2);
		return expander.build();
	}

	private Intent intent(String action) {
		// The action prefix carries the manager's number; broadcastActions strips the matching
		// broadcast prefix.
		return new Intent(context, manager).setAction("com.Ha.Qur.Audio" + number + ".PlaylistManager.action." + action);
	}

	private Intent expandIntent() {
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
	}

	/** Android's part: creates the service, starts it with the intent and lets its worker run. */
	private void run(Intent intent) {
		// Creates a new instance for each call and starts it with start id 1. Draining the loopers
		// completes the job and its broadcasts before the next assertion.
		idle(Robolectric.buildService(manager, intent).create().startCommand(0, 1).get());
	}

	private static void idle(IntentService service) {
		// The worker looper is read by reflection from the IntentService field mServiceLooper.
		Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Intent> broadcasts() {
		return shadowOf(context).getBroadcastIntents();
	}

	private List<String> broadcastActions() {
		List<String> actions = new java.util.ArrayList<String>();
		for (Intent broadcast : broadcasts()) {
			// Removes the manager's broadcast prefix, leaving short names such as PLAYLIST_SAVED.
			actions.add(broadcast.getAction().replace("com.Ha.Qur.Audio" + number + ".PlaylistManager.broadcast.", ""));
		}
		return actions;
	}

	private String lastBroadcast() {
		List<String> actions = broadcastActions();
		return actions.get(actions.size() - 1);
	}

	private String lastBroadcastWithStatus() {
		List<Intent> all = broadcasts();
		// Joins the last action with its STATUS extra, giving strings such as "PLAYLIST_NOT_LOADED
		// STALE".
		return lastBroadcast() + " " + all.get(all.size() - 1).getStringExtra(EXTRA + "STATUS");
	}

	/**
	 * Calls, as a static method, the first declared method whose name is in names. It passes no
	 * arguments if the method takes none and otherwise a ContextWrapper around the application; if
	 * no method matches it throws NoSuchMethodException.
	 */
	private Object invoke(String... names) throws Exception {
		for (Method method : manager.getDeclaredMethods()) {
			if (Arrays.asList(names).contains(method.getName())) {
				method.setAccessible(true);
				return method.invoke(null, method.getParameterCount() == 0 ? new Object[0] : new Object[] { new ContextWrapper(context) });
			}
		}
		throw new NoSuchMethodException(Arrays.toString(names));
	}

	private boolean check(String... names) throws Exception {
		return (Boolean) invoke(names);
	}

	private PlaylistStatus status() throws Exception {
		return (PlaylistStatus) invoke("getStatus", "readStatus");
	}

	private Playlist current() throws Exception {
		return (Playlist) invoke("getCurrentPlaylist", "getPlaylist");
	}

	private void setCurrent(Playlist playlist) throws Exception {
		// Calls every static setter with either name, passing the playlist, null included.
		for (Method method : manager.getDeclaredMethods()) {
			if (method.getName().equals("setCurrentPlaylist") || method.getName().equals("setPlaylist")) {
				method.setAccessible(true);
				method.invoke(null, playlist);
			}
		}
	}

	private void storeStatus(PlaylistStatus status) {
		// Writes the status by enum name under STATUS in the manager's preferences. commit writes
		// synchronously, so the next read sees it.
		context.getSharedPreferences("com.Ha.Qur.Audio" + number + ".PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", status.name()).commit();
	}

	private static Object read(Playlist playlist, String attribute) throws Exception {
		// Builds the getter name from the attribute: Shuffled becomes isShuffled, and any other
		// name gets a "get" prefix, so Author becomes getAuthor.
		String getter = attribute.equals("Shuffled") ? "isShuffled" : "get" + attribute;
		return Playlist.class.getMethod(getter).invoke(playlist);
	}
}
