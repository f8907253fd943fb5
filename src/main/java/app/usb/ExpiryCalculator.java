/*
 * Kotlin Function0 that estimates the current time in whole seconds from a stored timestamp plus
 * the clock time elapsed since usbTimeOfUpdate. It stores that estimate, the local wall-clock time
 * and the raw elapsed amount on the TimeSyncClient, then returns the estimate.
 */
package app.usb;

import java.util.Date;

import kotlin.jvm.functions.Function0;

public final class ExpiryCalculator implements Function0 {
    public final long $usbTimeOfUpdate;
    public final Date $timestamp;
    public final TimeSyncClient this$0;

    public ExpiryCalculator(long j, Date timestamp, TimeSyncClient this$0) {
        this.$usbTimeOfUpdate = j;
        this.$timestamp = timestamp;
        this.this$0 = this$0;
    }

    @Override
    public final Object invoke() {
        long j = this.$usbTimeOfUpdate;
        Date timestamp = this.$timestamp;
        TimeSyncClient this$0 = this.this$0;
        long longValue =
                ((Number) NetworkTimeSource.clock.invoke()).longValue();
        long j2 = longValue - j;
        // A negative elapsed time counts as 0, and adding 500 rounds to the nearest second. For
        // example, a timestamp of 10,000 with 1,700 elapsed gives 12,200 and so 12, where 11,700
        // without the 500 would give 11.
        long time = Math.max(0L, j2) + timestamp.getTime() + 500;
        long j3 = time / 1000;
        // round toward negative infinity
        if (((time ^ 1000) < 0) && time % 1000 != 0) {
            j3--;
        }
        this$0.baseSeconds = j3;
        this$0.baseMillis = System.currentTimeMillis();
        // The raw difference is kept even when negative; SyncCompletionHandler logs a negative
        // value as null.
        this$0.pendingMillis = j2;
        return Long.valueOf(j3);
    }
}
