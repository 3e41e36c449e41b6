/*
 * Judges a screen tall when its pixel height exceeds 500, reading metrics from the activity's
 * default display, else from the context's resources.
 */
package com.Ha.Qur;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayHeight
{
	public static boolean isTallScreen(Context context)
	{
		// Check whether the display height exceeds 500 pixels (true when no context is given):
		
		boolean methodResult = false;
		DisplayMetrics metrics = new DisplayMetrics();
		
		if (context != null)
		{
			if (context instanceof Activity)
			{
				WindowManager wm = ((Activity)context).getWindowManager();
				Display display = wm.getDefaultDisplay();
				
				// Fills the metrics object in place rather than replacing it.
				display.getMetrics(metrics);
				}
			else
			{
				Resources resources = context.getResources();
				metrics = new DisplayMetrics();
				
				// With no resources, the fresh empty metrics keep height zero, so the result is
				// false.
				if (resources != null)
					metrics = resources.getDisplayMetrics();
			}
		}
		if (context != null && metrics != null)
			methodResult = metrics.heightPixels > 500;
		else
			methodResult = true;
		
		return methodResult;
	}
}
