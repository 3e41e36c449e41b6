package com.Ha.Qur;

import android.app.Service;
import android.os.Binder;

/** What a bound client gets: the service it bound to. */
public class SoundboardBinder extends Binder {

	private final Service service;

	SoundboardBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
