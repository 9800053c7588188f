package com.bradavik.avengedsevenfold;

import android.os.Binder;

/**
 * A Binder that hands back the local service it was created for.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
