package app.phone;

import flow.FlowCollector;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Collector that hands each event batch to the hub's dispatchEventBatch and always completes with
 * Unit.
 */
public final class ChangeEmitter implements FlowCollector {
    public final PhoneObservationHub hub;

    public ChangeEmitter(PhoneObservationHub hub) {
        this.hub = hub;
    }

    public final Object emit(EventBatch eventBatch, Continuation<? super Unit> continuation) {
        this.hub.dispatchEventBatch(eventBatch);
        return Unit.INSTANCE;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        return emit((EventBatch) value, continuation);
    }
}
