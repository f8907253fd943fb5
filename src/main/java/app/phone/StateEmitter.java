/*
 * Flow collector that passes each SourceInfo to the hub's dispatchSourceInfo and returns Unit
 * without suspending; the Object overload casts and forwards.
 */
package app.phone;

import kotlinx.coroutines.flow.FlowCollector;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class StateEmitter implements FlowCollector {
    public final PhoneObservationHub hub;

    public StateEmitter(PhoneObservationHub hub) {
        this.hub = hub;
    }

    public final Object emit(SourceInfo bleReading, Continuation<? super Unit> continuation) {
        this.hub.dispatchSourceInfo(bleReading);
        return Unit.INSTANCE;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        return emit((SourceInfo) value, continuation);
    }
}
