package com.Ha.Qur;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

public class ShareActionProvider extends ActionProvider {

	final Context context;
	ShareHistory chooserModel;
	/**
	 * The history is looked up by this name on every call, so changing it switches which history
	 * is used.
	 */
	String shareHistoryFileName = "share_history.xml";
	/**
	 * At most this many activities are listed directly; the rest are reached through "see all".
	 */
	private int maxActivities = 4;

	public ShareActionProvider(Context context) {
		super(context);
		this.context = context;
	}

	/** Sets the share intent on the share history. */
	public final void setIntent(Intent intent) {
		ShareHistory.get(this.context, this.shareHistoryFileName).setIntent(intent);
	}

	/** Sets the name of the share history file. */
	public final void setShareHistoryFileName(String shareHistoryFile) {
		this.shareHistoryFileName = shareHistoryFile;
		// The callback is attached only when chooserModel is set; one listener instance is created
		// and reused.
		if (this.chooserModel != null) {
			if (this.historyCallback == null) {
				this.historyCallback = new ShareHistoryListener();
			}
			ShareHistory.get(this.context, this.shareHistoryFileName).setCallback(this.historyCallback);
		}
	}

	/** Has a submenu. */
	@Override public boolean hasSubMenu() {
		return true;
	}

	/** Returns a view displayed by the provider in the action bar. */
	@Override public View onCreateActionView() {
		ShareHistory share_history = ShareHistory.get(this.context, this.shareHistoryFileName);

		ActivityChooserView activity_chooser_view = new ActivityChooserView(this.context);
		activity_chooser_view.setShareHistory(share_history);

		TypedValue outTypedValue = new TypedValue();
		// The theme must define this attribute; with no resource id, getDrawable throws
		// Resources.NotFoundException.
		this.context.getTheme().resolveAttribute(R.attr.actionModeShareDrawable, outTypedValue, true);
		Drawable drawable = this.context.getResources().getDrawable(outTypedValue.resourceId);
		activity_chooser_view.setExpandButtonDrawable(drawable);

		activity_chooser_view.setProvider(this);
		// The provider and history must be set before the buttons are prepared.
		activity_chooser_view.prepareButtons();
		activity_chooser_view.updateAppearance();

		return activity_chooser_view;
	}

	/** Prepares the submenu. */
	@Override public void onPrepareSubMenu(SubMenu subMenu) {
		// clear the previous items
		subMenu.clear();

		ShareHistory share_history = ShareHistory.get(this.context, this.shareHistoryFileName);
		PackageManager package_manager = this.context.getPackageManager();
		int historySize = share_history.getActivityCount();
		// For example, 6 entries and a maximum of 4 give items 0 to 3 plus a "see all" entry with
		// id 4.
		int activity_count = Math.min(historySize, this.maxActivities);

		for (int i = 0; i < activity_count; i++) {
			// add the first activities directly
			ResolveInfo activity = share_history.getActivity(i);
			subMenu.add(0, i, i, activity.loadLabel(package_manager))
				.setIcon(activity.loadIcon(package_manager))
				.setOnMenuItemClickListener(this.menuItemClickListener);
		}

		// add a menu to view all when needed
		if (activity_count < historySize) {
			// Nested items use ids 0 to historySize - 1, so an item id is always the history
			// index.
			SubMenu sub_menu = subMenu.addSubMenu(0, activity_count, activity_count, this.context.getString(R.string.activity_chooser_view_see_all));

			// add the activities to the menu
			for (int i = 0; i < historySize; i++) {
				ResolveInfo activity = share_history.getActivity(i);
				sub_menu.add(0, i, i, activity.loadLabel(package_manager))
					.setIcon(activity.loadIcon(package_manager))
					.setOnMenuItemClickListener(this.menuItemClickListener);
			}
		}
	}

	/** Listener for the event of selecting an activity. */
	private class ShareMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
		/**
		 * Called when a menu item has been invoked.  This is the first code
		 * that is executed; if it returns true, no other callbacks will be
		 * executed.
		 *
		 * @param item The menu item that was invoked.
		 * @return Return true to consume this click and prevent others from
		 *     executing.
		 */
		@Override public boolean onMenuItemClick(MenuItem item) {
			// The item id is the index into the share history.
			int i = item.getItemId();
			ShareHistory share_history = ShareHistory.get(ShareActionProvider.this.context, shareHistoryFileName);
			Intent launch_intent = share_history.chooseActivity(i);
			// No activity is started when the history returns no intent, but the click is still
			// consumed.
			if (launch_intent != null) {
				ShareActionProvider.this.context.startActivity(launch_intent);
			}
			return true;
		}
	}

	/** Listener responding to events raised on the share history. */
	private class ShareHistoryListener implements OnChangedCallback {
		/**
		 * Called when the chosen activity has changed.
		 */
		@Override public void onChosenActivityChanged() {
		}

		/**
		 * Called when the data set has changed.
		 */
		@Override public void onDataSetChanged() {
		}
	}

	/** Callback registered on the share history. */
	private OnChangedCallback historyCallback;

	/** Listener to start an activity when selected. */
	private final ShareMenuItemClickListener menuItemClickListener = new ShareMenuItemClickListener();
}
