package com.torlelin.suaraayamhutanoffline;

import android.app.Service;
import android.os.Binder;

/** Hands a bound client of the same process the service itself. */
public class ServiceBinder<T extends Service> extends Binder {

	private final T service;

	public ServiceBinder(T service) {

		this.service = service;
	}

	/**
	 * Returns the service object itself, so it works only for clients in the same process.
	 */
	public T getService() {

		return service;
	}
}
