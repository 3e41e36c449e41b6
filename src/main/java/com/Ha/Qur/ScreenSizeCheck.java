/*
 * Negates the tall-screen check, so a null context counts as not short.
 */
package com.Ha.Qur;

import android.content.Context;

public final class ScreenSizeCheck
{
	public static boolean isShortScreen(Context context)
	{
		return !DisplayHeight.isTallScreen(context);
	}
}
