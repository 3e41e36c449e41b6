/*
 * Checks the custom widgets and screen-size helpers under Robolectric. The tests build
 * SlidingPanel from attribute sets and read its private fields by reflection, and round-trip its
 * saved state through a Parcel. They also check that ScrollingTextView keeps reporting focus, and
 * test DisplayHeight and ScreenSizeCheck at heights just above and at 500 pixels and with a null
 * context.
 */
package com.Ha.Qur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test public void slidingPanelReadsItsDurationFromTheLayout() {
		// The panel's duration comes from the animationDuration attribute, and a panel built
		// without it falls back to 300.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "750").build();
		SlidingPanel panel = new SlidingPanel(context, attrs);
		assertEquals(750, (int) ReflectionHelpers.getField(panel, "animationDuration"));
		assertNotNull(ReflectionHelpers.getField(panel, "fadeAnimation"));
		// The animation listener holds a reference back to the panel it animates.
		assertSame(panel, ((SlidingAnimationListener) panel.animationListener).panel);

		SlidingPanel plain = new SlidingPanel(context, Robolectric.buildAttributeSet().build());
		assertEquals(300, (int) ReflectionHelpers.getField(plain, "animationDuration"));
	}

	@Test public void savedStateComesBackFromAParcel() {
		Parcel source = Parcel.obtain();
		// The parcel holds an empty base saved state followed by one int, which the creator reads
		// as openState. setDataPosition(0) rewinds the parcel before reading.
		new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(source, 0);
		source.writeInt(1);
		source.setDataPosition(0);
		SlidingPanel.SavedState state = (SlidingPanel.SavedState) SlidingPanel.SavedState.CREATOR.createFromParcel(source);
		assertEquals(1, state.openState);

		Parcel out = Parcel.obtain();
		// Writing the restored state and reading it back again must keep openState at 1.
		state.writeToParcel(out, 0);
		out.setDataPosition(0);
		SlidingPanel.SavedState back = (SlidingPanel.SavedState) SlidingPanel.SavedState.CREATOR.createFromParcel(out);
		assertEquals(1, back.openState);
		assertEquals(3, SlidingPanel.SavedState.CREATOR.newArray(3).length);
	}

	@Test public void scrollingTextViewKeepsFocus() {
		ScrollingTextView view = new ScrollingTextView(context);
		// The view reports focus from construction and still does after losing window focus and
		// after clearFocus.
		assertTrue(view.isFocused());
		view.onWindowFocusChanged(false);
		view.clearFocus();
		assertTrue(view.isFocused());
	}

	/**
	 * At mdpi one dp is one pixel, so 501dp is 501 pixels: tall and not short. The same holds for
	 * an activity context.
	 */
	@Test @Config(qualifiers = "w320dp-h501dp-mdpi") public void tallAbove500Pixels() {
		assertTrue(DisplayHeight.isTallScreen(context));
		assertFalse(ScreenSizeCheck.isShortScreen(context));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(DisplayHeight.isTallScreen(activity));
	}

	/**
	 * At exactly 500 pixels the screen is not tall and counts as short, so tall needs more than
	 * 500.
	 */
	@Test @Config(qualifiers = "w320dp-h500dp-mdpi") public void notTallAtExactly500Pixels() {
		assertFalse(DisplayHeight.isTallScreen(context));
		assertTrue(ScreenSizeCheck.isShortScreen(context));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertFalse(DisplayHeight.isTallScreen(activity));
	}

	@Test public void nullContextCountsAsTall() {
		// A null context counts as tall and not short, without throwing.
		assertTrue(DisplayHeight.isTallScreen(null));
		assertFalse(ScreenSizeCheck.isShortScreen(null));
	}
}
