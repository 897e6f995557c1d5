/*
 * Keeps a context and an intent and starts that activity only when run, so the launch can be
 * deferred and passed on as a Runnable.
 */
package com.dalmetix.guided.mp3;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run, e.g. after an interstitial ad.
 */
final class IntentRunnable implements Runnable
{
	private final Context context;
	private final Intent intent;

	IntentRunnable(Context context, Intent intent)
	{
		this.context = context;
		this.intent = intent;
	}

	@Override
	public void run()
	{
		context.startActivity(intent);
	}
}
