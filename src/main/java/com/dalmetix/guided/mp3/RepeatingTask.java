/*
 * Repeats a Runnable on the main looper. start posts one tick that re-posts itself, and stop
 * clears the flag and removes the pending tick.
 */
package com.dalmetix.guided.mp3;

/**
 * Runs a task on the main looper at once and then every 500 ms until stopped.
 */
public class RepeatingTask
{
	private static final long INTERVAL_MS = 500;

	private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			if (running)
			{
				task.run();
				// If the task itself calls stop, this re-post still happens, but that tick finds
				// running false and ends the loop.
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public RepeatingTask(Runnable task)
	{
		this.task = task;
	}

	public void start()
	{
		// A second start while running is ignored, so only one chain of ticks ever exists.
		if (!running)
		{
			running = true;
			handler.post(tick);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
