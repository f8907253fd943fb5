/*
 * Kotlin Function1 that passes a Boolean to AssistTrace.ackPart together with a decoded string key
 * chosen by $r8$classId. Id 0 uses one key and every other id uses a second key. It returns Unit,
 * and a null argument throws NullPointerException when unboxed.
 */
package app.usb;

import app.strings.StringDecoder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FlagSetter implements Function1 {
    public final int $r8$classId;
    public final AssistTrace $tmp0;

    public FlagSetter(AssistTrace assistTrace, int i) {
        this.$r8$classId = i;
        this.$tmp0 = assistTrace;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.$r8$classId;
        boolean booleanValue = ((Boolean) obj).booleanValue();
        switch (i) {
            case 0:
                this.$tmp0.ackPart(
                        StringDecoder.decode(-8854447794299616195L), booleanValue);
                return Unit.INSTANCE;
            default:
                this.$tmp0.ackPart(
                        StringDecoder.decode(-8854401215379291075L), booleanValue);
                return Unit.INSTANCE;
        }
    }
}
