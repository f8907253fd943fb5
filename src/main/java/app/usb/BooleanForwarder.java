/*
 * Kotlin Function1 that passes a Boolean on to a SyncCompletionHandler and returns Unit. Both
 * values of $r8$classId take the same path.
 */
package app.usb;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BooleanForwarder implements Function1<Boolean, Unit> {
    public final int $r8$classId;
    public final SyncCompletionHandler $tmp0;

    public BooleanForwarder(SyncCompletionHandler syncCompletionHandler, int i) {
        this.$r8$classId = i;
        this.$tmp0 = syncCompletionHandler;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Unit invoke(Boolean obj) {
        int i = this.$r8$classId;
        // Unboxing makes a null argument throw NullPointerException before the handler is called.
        obj.booleanValue();
        switch (i) {
            case 0:
                break;
            default:
                break;
        }
        this.$tmp0.invoke(obj);
        return Unit.INSTANCE;
    }
}
