/*
 * Flow collector that fans each PhoneSlice out to every hub listener through
 * ObservationRecorder.onSlice and returns Unit.
 */
package app.phone;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlinx.coroutines.flow.FlowCollector;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import app.log.Logger;

public final class EventEmitter implements FlowCollector {
    public final PhoneObservationHub hub;

    public EventEmitter(PhoneObservationHub hub) {
        this.hub = hub;
    }

    public final Object emit(PhoneSlice phoneSlice, Continuation<? super Unit> continuation) {
        // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners added or removed during
        // dispatch don't disturb this loop; each listener must be an ObservationRecorder.
        for (ObservationListener observationListener : (CopyOnWriteArrayList<ObservationListener>) this.hub.listeners) {
            try {
                ((ObservationRecorder) observationListener).onSlice(phoneSlice);
            } catch (Exception e) {
                Logger.Companion.i(e, "PhoneObservationHub: listener failed");
            }
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        return emit((PhoneSlice) value, continuation);
    }
}
