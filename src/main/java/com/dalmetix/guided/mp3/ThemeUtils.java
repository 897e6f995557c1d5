/*
 * Static helpers that read theme attributes and style colours through the Context's theme, plus an
 * alpha rewrite for icon colours.
 */
package com.dalmetix.guided.mp3;

/**
 * Reads the colours the episode screens take from the toolbar theme.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * Returns the resource id the theme attribute points at, or 0 when the theme does not set it.
	 */
	public static int getThemeAttribute(android.content.Context context, int attr)
	{
		android.util.TypedValue value = new android.util.TypedValue();
		// resourceId is also 0 when the attribute resolves to a plain value rather than to a
		// resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * Returns the primary text colour of the given style, white when it has none.
	 */
	public static int getTextColor(android.content.Context context, int styleResId)
	{
		android.content.res.TypedArray a = context.obtainStyledAttributes(styleResId, new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, android.graphics.Color.WHITE);
		// The TypedArray is recycled right after the read and must not be touched afterwards.
		a.recycle();
		return color;
	}

	/**
	 * Returns the colour with the icon alpha 0xDF the screens use.
	 */
	public static int getColor(int color)
	{
		// The RGB bits are kept and the alpha is replaced: 0xFF336699 and 0x00336699 both become
		// 0xDF336699.
		return (color & 0x00FFFFFF) | 0xDF000000;
	}
}
