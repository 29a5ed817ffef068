/*
 * Wraps a service in a weak reference so bound clients in the same process can reach it.
 */
package nl.aldatia.apps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's own services hand to the screens bound to them in this process. It
 * holds the service weakly, so a bound screen does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        // A client must check the reference for null, because get returns null once the service
        // has been collected.
        serviceRef = new WeakReference<T>(service);
    }
}
