/*
 * Tests ShareActionProvider against six fake apps registered on the package manager for one
 * plain-text send intent. The tests fill a submenu through onPrepareSubMenu, invoke its items, or
 * click the buttons of the action view. They then read the started intent back from the activity's
 * shadow. A choice is recorded in a share history file, so later menus and the default button
 * follow it. Each test gets its own history file name so that one test's choices never reorder
 * another's list.
 */
package com.Ha.Qur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.SubMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** ShareActionProvider as the action bar uses it, over six activities that take a shared text. */
@RunWith(RobolectricTestRunner.class)
public class ShareActionProviderTest {

	private Activity activity;
	private ShareActionProvider provider;
	/**
	 * The same intent is the key for the fake resolve entries and the intent handed to the
	 * provider, so both see the same six apps.
	 */
	private final Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Listen");

	@Before public void setUp() {
		activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		// Each app gets a package name and a Share activity name built from its number, so the app
		// numbered 3 is app.number3 with activity app.number3.Share. It also gets a label such as
		// "App 3" that needs no resources.
		for (int i = 1; i <= 6; i++) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "app.number" + i;
			info.activityInfo.name = "app.number" + i + ".Share";
			info.activityInfo.applicationInfo = new ApplicationInfo();
			info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName;
			info.nonLocalizedLabel = "App " + i;
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share, info);
		}
		provider = new ShareActionProvider(activity);
		// System.nanoTime makes the history file name differ per test, so the recorded choices
		// start empty each time.
		provider.setShareHistoryFileName("history-" + System.nanoTime() + ".xml");
		provider.setIntent(share);
	}

	@Test public void theSubmenuListsFourThenSeeAllAndAChoiceComesFirstNextTime() {
		SubMenu menu = prepare();
		// Five items: the first four apps plus one "see all" entry whose submenu holds every app.
		assertEquals(5, menu.size());
		assertEquals("App 1", menu.getItem(0).getTitle().toString());
		SubMenu seeAll = menu.getItem(4).getSubMenu();
		assertEquals(activity.getString(R.string.activity_chooser_view_see_all), menu.getItem(4).getTitle().toString());
		assertEquals(6, seeAll.size());

		((MenuItemImpl) seeAll.getItem(5)).invoke();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("app.number6.Share", started.getComponent().getClassName());
		assertEquals("Listen", started.getStringExtra(Intent.EXTRA_TEXT));

		// A freshly prepared menu now lists App 6 first, pushing App 1 to second.
		menu = prepare();
		assertEquals("App 6", menu.getItem(0).getTitle().toString());
		assertEquals("App 1", menu.getItem(1).getTitle().toString());
	}

	@Test public void aMissingChoiceStartsNothing() {
		// Indexes run 0 to 5 for six apps, so index 6 gives null and nothing is started.
		assertNull(ShareHistory.get(activity, provider.shareHistoryFileName).chooseActivity(6));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test public void theActionViewOffersTheMostChosenAndTheWholeList() {
		// The action view's first child is the default (most chosen) button and its second the
		// expand button that opens the full list.
		ActivityChooserView view = (ActivityChooserView) provider.onCreateActionView();
		ImageButton defaultButton = (ImageButton) view.getChildAt(0);
		ImageButton expandButton = (ImageButton) view.getChildAt(1);
		// The expand drawable is kept so the end of the test can check that choosing apps leaves
		// that icon unchanged.
		Drawable share = expandButton.getDrawable();
		assertTrue(share != null);
		assertEquals(View.VISIBLE, defaultButton.getVisibility());

		expandButton.performClick();
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(6, list.getListView().getAdapter().getCount());
		// Position 2 is the third app, so app.number3.Share starts and becomes the most chosen.
		shadowOf(list).clickOnItem(2);
		assertEquals("app.number3.Share", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// After that one choice, the default button starts the same third app.
		defaultButton.performClick();
		assertEquals("app.number3.Share", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertSame(share, expandButton.getDrawable());
	}

	private SubMenu prepare() {
		// A new MenuBuilder per call keeps items from an earlier fill from adding up in the count.
		SubMenu menu = new MenuBuilder(activity).addSubMenu("Share");
		provider.onPrepareSubMenu(menu);
		return menu;
	}
}
