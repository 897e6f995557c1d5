/*
 * Turns a screen class into a numeric id, its position in a string array resource, and turns an id
 * back into a label read from the manifest.
 */
package com.dalmetix.guided.mp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * The id of a feed screen is its index in R.array.activity_000_classes.
 */
final class ActivityIds
{
	private ActivityIds()
	{
	}

	/**
	 * Returns the id of the named screen class, or -1 when it is not listed.
	 */
	static int getActivityId(Context context, String className)
	{
		// indexOf uses equals, so the name must match the array entry exactly, package included;
		// an unlisted name gives -1.
		return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
	}

	/**
	 * Returns the id of the calling screen.
	 */
	static int getDefault(Context context)
	{
		// Uses the runtime class, so a subclass of a listed screen gets -1 unless it is listed
		// itself.
		return getActivityId(context, context.getClass().getName());
	}

	/**
	 * Returns the label of the screen with the given id, or the application name for an unknown
	 * id.
	 */
	static String getName(Context context, int id)
	{
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if ((id < 0) || (id >= classNames.length))
		{
			return context.getString(R.string.app_name);
		}
		PackageManager packageManager = context.getPackageManager();
		try
		{
			return packageManager.getActivityInfo(new ComponentName(context, classNames[id]), 0).loadLabel(packageManager).toString();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// A listed class that the manifest does not declare gets its own class name as label.
			return classNames[id];
		}
	}
}
