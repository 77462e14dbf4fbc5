/*
 * Holds a service weakly for a binder.
 */
package quavonix.british.radio.ws;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind: it hands the bound
 * service itself to the screen, held weakly so the binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Once the service is collected, serviceRef.get() returns null, so callers must check it.
        serviceRef = new WeakReference<>(service);
    }
}
