/*
 * Two buttons read a ShareHistory: the default button picks index 0, and the expand button shows
 * every activity's label in a dialog and picks the tapped index. Both go through choose, which
 * gets the launch intent from the history, starts it with the provider's context, then refreshes
 * the default button. Call setShareHistory and setProvider before prepareButtons takes clicks and
 * before updateAppearance, because those paths read both fields without null checks.
 */
package com.Ha.Qur;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * The share provider's action view: a button for the most chosen activity, and an expand button
 * that opens the list of every activity that takes the share intent.
 */
class ActivityChooserView extends LinearLayout {

	private ShareHistory shareHistory;
	private ShareActionProvider provider;
	private final ImageButton defaultButton;
	private final ImageButton expandButton;

	ActivityChooserView(Context context) {
		super(context);
		defaultButton = new ImageButton(context);
		expandButton = new ImageButton(context);
		addView(defaultButton);
		addView(expandButton);
	}

	void setShareHistory(ShareHistory shareHistory) {
		this.shareHistory = shareHistory;
	}

	void setExpandButtonDrawable(Drawable drawable) {
		expandButton.setImageDrawable(drawable);
	}

	void setProvider(ShareActionProvider provider) {
		this.provider = provider;
	}

	void prepareButtons() {
		defaultButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View view) {
				choose(0);
			}
		});
		expandButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View view) {
				PackageManager packageManager = getContext().getPackageManager();
				// The label array is sized from the history at click time, so the dialog lists the
				// activities the history holds when tapped.
				CharSequence[] labels = new CharSequence[shareHistory.getActivityCount()];
				for (int i = 0; i < labels.length; i++) {
					labels[i] = shareHistory.getActivity(i).loadLabel(packageManager);
				}
				new AlertDialog.Builder(getContext()).setItems(labels, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						// which is a position in labels, and labels were filled in history order,
						// so it is also the history index.
						choose(which);
					}
				}).show();
			}
		});
	}

	/** Shows the most chosen activity's icon on its button, which is there only when there is one. */
	void updateAppearance() {
		if (shareHistory.getActivityCount() > 0) {
			defaultButton.setImageDrawable(shareHistory.getActivity(0).loadIcon(getContext().getPackageManager()));
			defaultButton.setVisibility(VISIBLE);
		} else {
			defaultButton.setVisibility(GONE);
		}
	}

	private void choose(int index) {
		Intent launch = shareHistory.chooseActivity(index);
		// chooseActivity can give null, and then nothing is launched, but the button is still
		// refreshed below.
		if (launch != null) {
			provider.context.startActivity(launch);
		}
		// Refreshing after each choice makes the default button show whatever the history now
		// holds at index 0.
		updateAppearance();
	}
}
