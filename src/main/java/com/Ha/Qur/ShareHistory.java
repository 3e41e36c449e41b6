package com.Ha.Qur;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * The activities that take a share intent, the most chosen first. How often each was chosen is
 * kept in the app's private file of the history's name.
 */
final class ShareHistory {

	private static final HashMap<String, ShareHistory> histories = new HashMap<String, ShareHistory>();

	private final Context context;
	private final String fileName;
	/** How often each activity was chosen, by its flattened component name. */
	private final Properties choices = new Properties();
	private List<ResolveInfo> activities = new ArrayList<ResolveInfo>();
	private Intent intent;
	private OnChangedCallback callback;

	private ShareHistory(Context context, String fileName) {
		this.context = context.getApplicationContext();
		this.fileName = fileName;
		try (FileInputStream in = this.context.openFileInput(fileName)) {
			choices.loadFromXML(in);
		} catch (IOException e) {
			// No history yet.
		}
	}

	/** The one history of this file name. */
	static synchronized ShareHistory get(Context context, String fileName) {
		ShareHistory history = histories.get(fileName);
		if (history == null) {
			history = new ShareHistory(context, fileName);
			histories.put(fileName, history);
		}
		return history;
	}

	void setIntent(Intent intent) {
		this.intent = intent;
		activities = new ArrayList<ResolveInfo>(context.getPackageManager().queryIntentActivities(intent, 0));
		sort();
		if (callback != null) {
			callback.onDataSetChanged();
		}
	}

	void setCallback(OnChangedCallback callback) {
		this.callback = callback;
	}

	int getActivityCount() {
		return activities.size();
	}

	ResolveInfo getActivity(int index) {
		return activities.get(index);
	}

	/** Records the choice of the activity at index; the intent that starts it, or null for none. */
	Intent chooseActivity(int index) {
		if (index < 0 || index >= activities.size()) {
			return null;
		}
		ComponentName chosen = component(activities.get(index));
		String name = chosen.flattenToString();
		choices.setProperty(name, String.valueOf(count(name) + 1));
		try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			choices.storeToXML(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		sort();
		if (callback != null) {
			callback.onChosenActivityChanged();
		}
		return new Intent(intent).setComponent(chosen);
	}

	private static ComponentName component(ResolveInfo activity) {
		ActivityInfo info = activity.activityInfo;
		return new ComponentName(info.packageName, info.name);
	}

	private int count(String name) {
		return Integer.parseInt(choices.getProperty(name, "0"));
	}

	/** The most chosen first; activities chosen as often keep the package manager's order. */
	private void sort() {
		Collections.sort(activities, new Comparator<ResolveInfo>() {
			@Override public int compare(ResolveInfo a, ResolveInfo b) {
				return count(component(b).flattenToString()) - count(component(a).flattenToString());
			}
		});
	}
}
