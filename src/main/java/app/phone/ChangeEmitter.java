/*
 * Flow collector that hands each PhoneStatus to the hub's dispatchStatus and returns Unit at once
 * without suspending; the Object overload casts and forwards.
 */
package app.phone;

import kotlinx.coroutines.flow.FlowCollector;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class ChangeEmitter implements FlowCollector {
    public final PhoneObservationHub hub;

    public ChangeEmitter(PhoneObservationHub hub) {
        this.hub = hub;
    }

    public final Object emit(PhoneStatus eventBatch, Continuation<? super Unit> continuation) {
        this.hub.dispatchStatus(eventBatch);
        return Unit.INSTANCE;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        return emit((PhoneStatus) value, continuation);
    }
}
