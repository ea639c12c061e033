package com.Elvelix.Remix.DJ.Mp3;

import android.os.Binder;

/**
 * Binder that hands the bound service to the client in the same process.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	/**
	 * Returns the service object itself, so the caller must share its process.
	 */
	public T getService()
	{
		return service;
	}
}
