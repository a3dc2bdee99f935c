/*
 * Returns the very object given to the constructor, so a bound client in this process calls the
 * service directly.
 */
package com.talrora;

import android.os.Binder;

/**
 * Binder for clients in this process: it hands out the service itself.
 */
public class LocalBinder<T> extends Binder
{
	private final T service;

	public LocalBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
