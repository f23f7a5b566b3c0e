package com.mivorio.dev137436.app214079;

import android.os.Binder;

/** The Binder a local service returns from onBind: a bound caller gets the service from it. */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
