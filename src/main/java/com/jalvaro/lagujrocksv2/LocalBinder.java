package com.jalvaro.lagujrocksv2;

import android.app.Service;

/** The binder of a service bound from this process. */
public class LocalBinder<T extends Service> extends ServiceBinder
{
    public LocalBinder(T service)
    {
        super(service);
    }
}
