/*
 * Collects CarEvent values from a flow and hands each one to the activity's service. The service
 * is fetched again for every event, and the event is dropped whenever getService returns null.
 */
package app.setup;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

import app.device.model.CarEvent;
import org.velneno.hwgps.MainActivity;
import org.velneno.hwgps.service.MainService;

public final class ServiceEventSink implements FlowCollector {
    public final MainActivity activity;

    public ServiceEventSink(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public Object emit(Object obj, Continuation continuation) {
        // This untyped bridge casts its value, so an element that is not a CarEvent fails with a
        // ClassCastException.
        return emit((CarEvent) obj, continuation);
    }

    public final Object emit(CarEvent carEvent, Continuation<? super Unit> continuation) {
        MainService mainService = this.activity.getService();
        if (mainService != null) {
            mainService.handleCarEvent(carEvent);
        }
        // Returns at once without suspending.
        return Unit.INSTANCE;
    }
}
