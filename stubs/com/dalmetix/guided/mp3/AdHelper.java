package com.dalmetix.guided.mp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no banner or interstitial is ever shown.
 * showInterstitial runs its action at once.
 */
public class AdHelper
{
	public static void loadBanner(Activity activity, LinearLayout container)
	{
	}

	public static void showInterstitial(Activity activity, Runnable action)
	{
		action.run();
	}

	public static void refresh()
	{
	}

	public static void onStop(Activity activity)
	{
	}
}
