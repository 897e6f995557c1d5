/*
 * Handles ringtone requests. IntentService runs onHandleIntent off the main thread, one intent at
 * a time. It reads the AudioItem and type extras, sets the default sound of that type to the
 * item's uri, and always sends exactly one local broadcast with the outcome.
 */
package com.dalmetix.guided.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sets a track as the ringtone, notification sound or alarm sound, then broadcasts RINGTONE_SET
 * or ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("com.dalmetix.guided.mp3.SetRingtoneService.AUDIO_ITEM");
		// Without a type extra, the sound is set as the phone ringtone.
		int type = intent.getIntExtra("com.dalmetix.guided.mp3.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent("com.dalmetix.guided.mp3.SetRingtoneService.RINGTONE_SET");
		// The try also covers item.uri, so a missing AUDIO_ITEM extra ends in the ERROR broadcast
		// rather than a crash. String.valueOf turns a null message into the text "null".
		try
		{
			RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.parse(item.uri));
		}
		catch (RuntimeException e)
		{
			result = new Intent("com.dalmetix.guided.mp3.SetRingtoneService.ERROR");
			result.putExtra("com.dalmetix.guided.mp3.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
