/*
 * Checks that the three ScrimInsets layouts paint their insetForeground only over the window
 * insets they receive. Each is measured and laid out at 100 by 100, given insets of left 5, top
 * 10, right 0 and bottom 20, and drawn into a bitmap whose pixels are sampled. NATIVE graphics
 * mode makes the drawing produce real pixels.
 */
package com.dalmetix.guided.mp3;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest
{
	@Test
	public void scrimCoversTheGivenInsetsOnly()
	{
		Context context = RuntimeEnvironment.getApplication();
		// The attribute value is opaque red, equal to Color.RED.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
		View[] views = { new ScrimInsetsFrameLayout(context, attrs), new ScrimInsetsLinearLayout(context, attrs),
				new ScrimInsetsRelativeLayout(context, attrs) };
		for (View view : views)
		{
			view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, 100, 100);
			// Insets.of takes left, top, right and bottom, so the red bands are x 0 to 5, y 0 to
			// 10 and y 80 to 100.
			view.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(5, 10, 0, 20)).build());
			Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			// Samples: (50,5) lies in the top band, (50,90) in the bottom band and (2,50) in the
			// left band.
			assertEquals(Color.RED, bitmap.getPixel(50, 5));
			assertEquals(Color.RED, bitmap.getPixel(50, 90));
			assertEquals(Color.RED, bitmap.getPixel(2, 50));
			// The centre and (98,50) stay transparent; the right inset is 0, so no band is painted
			// there.
			assertEquals(0, bitmap.getPixel(50, 50));
			assertEquals(0, bitmap.getPixel(98, 50));
		}
	}
}
