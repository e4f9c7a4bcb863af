/*
 * Lets a local service hand itself to bound clients through onBind, without the binder holding the
 * service strongly.
 */
package unnamed;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. A bound client takes the service itself from
 * serviceRef. The reference is weak so a client holding the binder does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // serviceRef.get() returns null once the service has been collected, so a client must
        // check the result.
        serviceRef = new WeakReference<>(service);
    }
}
