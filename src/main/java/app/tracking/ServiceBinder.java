/*
 * Binder that carries the MainService it was built with and exposes it through the service field.
 */
package app.tracking;

import android.os.Binder;

import org.velneno.hwgps.service.MainService;

public final class ServiceBinder extends Binder {

    public final MainService service;

    public ServiceBinder(MainService service) {
        this.service = service;
    }
}
