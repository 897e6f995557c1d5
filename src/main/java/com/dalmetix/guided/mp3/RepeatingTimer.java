package com.dalmetix.guided.mp3;

/**
 * Holds a task that a screen runs again and again on its own schedule.
 */
final class RepeatingTimer
{
	final Runnable task;

	RepeatingTimer(Runnable task)
	{
		this.task = task;
	}
}
