/*
 * Returns 1, 2, 3 and onward from one atomic counter, so concurrent callers get distinct values.
 */
package com.dalmetix.guided.mp3;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct request codes for PendingIntents. */
public final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator()
	{
	}

	public static int nextId()
	{
		return lastId.incrementAndGet();
	}
}
