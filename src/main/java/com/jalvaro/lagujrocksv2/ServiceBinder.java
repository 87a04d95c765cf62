package com.jalvaro.lagujrocksv2;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself. The reference is weak, so it may come back null. */
public class ServiceBinder extends Binder
{
    public final WeakReference<Service> serviceRef;

    public ServiceBinder(Service service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
