/*
 * Returns the very object it was given, which clients in the same process cast back to the service
 * type.
 */
package com.garsatix.kshslwdjrmx;

import android.os.Binder;

/**
 * What a service's onBind returns to clients in this process: it hands out the service itself.
 */
public class CacheBinder<T> extends Binder
{
	private final T service;

	public CacheBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
