/*
 * Kotlin Function1 called with the Boolean result of a time-sync request on a TimeSyncClient.
 * Under the client's lock it always clears requested and, on success, sets delivered, copies
 * echoConfig and records the wall-clock time. A success also resets the LogPathResolver window and
 * log file, emits a DrEventLog event carrying the old window start, and marks StartupTimeline time
 * done. When AidingSettings is off it also posts a TaskRunner after three seconds. The result is
 * logged in every case.
 */
package app.usb;

import app.overlay.TaskRunner;
import app.sources.Window2;
import app.strings.StringDecoder;
import app.tracking.AidingSettings;
import app.tracking.DrEventLog;
import app.tracking.LogPathResolver;
import app.tracking.StartupTimeline;

import android.os.Handler;
import android.os.SystemClock;

import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class SyncCompletionHandler implements Function1 {
    public final TimeSyncClient this$0;
    public final String $event;
    public final int $requestId;
    public final ProbeAttempt $requestCtx;
    public final long $timeoutMs;
    public final long $startedAt;

    public SyncCompletionHandler(TimeSyncClient timeSyncClient, String str, int i, ProbeAttempt probeAttempt, long j, long j2) {
        this.this$0 = timeSyncClient;
        this.$event = str;
        this.$requestId = i;
        this.$requestCtx = probeAttempt;
        this.$timeoutMs = j;
        this.$startedAt = j2;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        TimeSyncClient timeSyncClient = this.this$0;
        String str = this.$event;
        int i = this.$requestId;
        ProbeAttempt probeAttempt = this.$requestCtx;
        long j = this.$timeoutMs;
        long startedAt = this.$startedAt;
        Boolean result = (Boolean) obj;
        // A null result fails here at unboxing, before the lock is taken, so requested is not
        // cleared.
        boolean booleanValue = result;
        Object obj2 = timeSyncClient.lock;
        Long l = null;
        // Holding the lock makes the flag and the success fields change together for code that
        // reads them under the same lock.
        synchronized (obj2) {
            timeSyncClient.requested = false;
            if (booleanValue) {
                timeSyncClient.delivered = true;
                timeSyncClient.deliveredEcho = timeSyncClient.echoConfig;
                timeSyncClient.lastFeedMillis = System.currentTimeMillis();
            }
        }
        if (booleanValue) {
            Window2 window = LogPathResolver.window;
            // The window start is read before it is cleared so it can go into the event; when it
            // is null, a decoded fallback string is used instead.
            Object current = window.startMs;
            window.startMs = null;
            window.sinceMs = 0L;
            window.reset();
            LogPathResolver.drLogFile = null;
            DrEventLog drEventLog = DrEventLog.INSTANCE;
            String a = StringDecoder.decode(-8854709563966372803L);
            List listOf2 =
                    CollectionsKt.listOf(
                            new Pair[] {
                                TuplesKt.to(
                                        StringDecoder.decode(-8854709598326111171L),
                                        StringDecoder.decode(-8854709615505980355L)),
                                TuplesKt.to(
                                        StringDecoder.decode(-8854709654160686019L),
                                        current == null
                                                ? StringDecoder.decode(-8854709688520424387L)
                                                : current)
                            });
            // The event is stamped with elapsedRealtime, which counts from boot and is unaffected
            // by wall-clock changes, unlike lastFeedMillis above.
            drEventLog.emitWithCap(SystemClock.elapsedRealtime(), a, listOf2);
            StartupTimeline.INSTANCE.markTimeDone();
            boolean z = AidingSettings.enabled;
            if (!AidingSettings.enabled) {
                // The task runs only when aiding is disabled, posted to the Handler held by
                // AidingSettings.settings.
                Handler handler = (Handler) AidingSettings.settings.getValue();
                handler.postDelayed(new TaskRunner(5), 3000L);
            }
        }
        long j3 = timeSyncClient.pendingMillis;
        Long valueOf = j3;
        // A negative pendingMillis is passed as null. For example, -200 logs null and 350 logs
        // 350.
        if (j3 >= 0) {
            l = valueOf;
        }
        timeSyncClient.logResult(
                str, i, probeAttempt, j, true, result, startedAt, l);
        return Unit.INSTANCE;
    }
}
