package com.calvotro.mp3ke3alquranlengkap;

import android.app.Service;
import android.os.Binder;

/**
 * The binder a service returns from onBind: a client in this process gets the service from it.
 */
public class ServiceBinder<T extends Service> extends Binder {

	private final T service;

	public ServiceBinder(T service) {

		this.service = service;
	}

	public T getService() {

		return service;
	}
}
