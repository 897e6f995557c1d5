/*
 * Launches each MAIN/LAUNCHER activity of the app's own package in turn through ListScreenHarness,
 * waits for its list to fill, then lays out its window at 480 by 800, prints its visible texts and
 * writes a PNG of it under target/screens. The previous activity is torn down before the next
 * launch, so only one screen is alive at a time.
 */
package com.dalmetix.guided.mp3;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, with the stand-in podcast host serving the feeds: launches each
 * MAIN/LAUNCHER activity of the manifest as the launcher would, runs the services it starts and binds
 * (ListScreenHarness), prints the texts on its screen and writes a PNG of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ListScreenHarness
{
	@Test
	public void start() throws Exception
	{
		// setPackage limits the query to this app's activities.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		new File("target/screens").mkdirs();
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0))
		{
			// Tears down the previous screen's controller; on the first pass it is still null.
			if (controller != null)
			{
				controller.pause().stop().destroy();
			}
			// asSubclass throws ClassCastException if a launcher activity does not extend
			// Podcast32247.
			launch(Class.forName(info.activityInfo.name).asSubclass(Podcast32247.class), 0);
			runUntil(() -> (recycler().getAdapter() != null) && (recycler().getAdapter().getItemCount() > 0));
			View root = activity.getWindow().getDecorView();
			// The decor view is measured and laid out by hand at a fixed 480 by 800 before
			// drawing, which is also the bitmap's size.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			System.out.println("== " + activity.getClass().getSimpleName());
			printTexts(root);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// try-with-resources closes the file even if compress throws.
			try (FileOutputStream out = new FileOutputStream("target/screens/" + activity.getClass().getSimpleName() + ".png"))
			{
				// PNG is lossless, so the quality argument of 100 is ignored.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	/**
	 * Walks the tree depth first in child order, printing each non-empty TextView; a view that is
	 * not VISIBLE is skipped together with all its children.
	 */
	private static void printTexts(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
