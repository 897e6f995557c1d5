/*
 * Gives every screen the same start-up. onCreate asks the subclass for its layout, installs the
 * layout's toolbar as the action bar when the subclass enables it, and shows the Up arrow when the
 * subclass reports a reachable parent. A later Up press is handled as Back, so the user returns to
 * the screen below in the task instead of a freshly started parent. Subclasses supply titles,
 * colours, menu visibility and parent information through the abstract methods and the empty
 * hooks.
 */
package com.dalmetix.guided.mp3;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the subclass's content view, its Toolbar as the action bar, and the
 * Up button when the parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen has a parent screen below it to go Up to.
	 */
	public static class ParentChecker
	{
		/**
		 * The parent is reachable when the screen names parent classes and was started from
		 * another screen of its task, so finishing it goes back to that screen.
		 */
		public boolean isReachable(AndromoActivity activity, String style)
		{
			String[] parents = activity.getParentClassNamesArray();
			// Example: a screen opened from the launcher is the root of its task, so it gets no Up
			// even when it lists parent classes.
			return (parents != null) && (parents.length > 0) && !activity.isTaskRoot();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before findViewById, because the toolbar comes from the subclass's layout; with
		// no toolbar found, whatever action bar the theme gives is left in place.
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if ((actionBar != null) && isParentReachable())
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if ((item.getItemId() == android.R.id.home) && isParentReachable())
		{
			// Back finishes this screen and returns to the one below it; when no parent is
			// reachable, the home item falls through to the superclass.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called by the screens at the end of their own onCreateOptionsMenu; show tells whether the
	 * menu is displayed.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show)
	{
		// When show is false the menu is hidden, whatever the superclass returns.
		return super.onCreateOptionsMenu(menu) && show;
	}

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	/**
	 * The ad service is not part of this build; screens reload their banner here.
	 */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * Screens colour their controls here once toolbar colours are known.
	 */
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
	{
	}

	/**
	 * Sets the screen's layout; called from onCreate.
	 */
	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();
}
