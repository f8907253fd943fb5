/*
 * Kotlin Function0 that returns true until TimeSyncClient.delivered is set, which
 * SyncCompletionHandler does on a successful result. Both id branches give the same value.
 */
package app.usb;

import kotlin.jvm.functions.Function0;

public final class NegatedFlag implements Function0<Boolean> {
    public final int $r8$classId;
    public final TimeSyncClient $state;

    public NegatedFlag(TimeSyncClient timeSyncClient, int i) {
        this.$r8$classId = i;
        this.$state = timeSyncClient;
    }

    @Override
    public final Boolean invoke() {
        return switch ($r8$classId) {
            case 0 -> !$state.delivered;
            default -> !$state.delivered;
        };
    }
}
