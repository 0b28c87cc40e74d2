package com.cyritix.christianmusicringtones;

import android.os.Binder;

/**
 * The binder a service returns from onBind; a client in this process gets the service from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    /**
     * A client casts the IBinder from onServiceConnected to ServiceBinder and calls getService.
     */
    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
