/*
 * Flow collector that stores each PhoneObservation in the hub's cache under its kind, then passes
 * it to every listener's addObservation and returns Unit.
 */
package app.phone;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlinx.coroutines.flow.FlowCollector;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import app.log.Logger;

public final class RecordEmitter implements FlowCollector {
    public final PhoneObservationHub hub;

    public RecordEmitter(PhoneObservationHub hub) {
        this.hub = hub;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        return emit((PhoneObservation) value, continuation);
    }

    public final Object emit(PhoneObservation phoneObservation, Continuation<? super Unit> continuation) {
        PhoneObservationHub phoneObservationHub = this.hub;
        // The cache is updated before any listener runs, so a listener reading the cache already
        // sees this observation.
        phoneObservationHub.cache.put(phoneObservation.getKind(), phoneObservation);
        for (ObservationListener observationListener : (CopyOnWriteArrayList<ObservationListener>) phoneObservationHub.listeners) {
            try {
                ((ObservationRecorder) observationListener).addObservation(phoneObservation);
            } catch (Exception e) {
                Logger.Companion.i(e, "PhoneObservationHub: listener failed");
            }
        }
        return Unit.INSTANCE;
    }
}
