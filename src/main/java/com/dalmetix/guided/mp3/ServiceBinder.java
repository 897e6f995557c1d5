/*
 * Binder handed to local clients. Because the service is held only weakly, serviceReference.get()
 * may return null once the service has been collected.
 */
package com.dalmetix.guided.mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder of a local service; holds a weak reference to the service. */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
