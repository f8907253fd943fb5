/*
 * Keeps process-wide antenna counters in static arrays: per-state counts indexed like labels, an
 * extra count, and per-state minimum, maximum and sum of a pga reading. sendReport formats them
 * into one line starting "# ANT=" and hands it to the optional sink callback. reset returns every
 * field to its load-time value under the INSTANCE monitor, and recordLevel stores the latest level
 * and its wall-clock time under that same monitor.
 */
package app.tracking;

import app.log.Logger;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import java.util.Arrays;

public final class AntennaTelemetry {

    /**
     * Index order shared by counts, pgaCounts, pgaMin, pgaMax and pgaSum; sendReport uses it to
     * name each pga entry.
     */
    public static final String[] labels = {"init", "dontknow", "ok", "short", "open"};

    public static final int[] counts = new int[5];

    /**
     * Appended as ",other=" only when above zero.
     */
    public static int otherCount;

    public static final int[] pgaCounts = new int[5];

    /**
     * MAX_VALUE and MIN_VALUE starting points let the first reading replace both; sendReport
     * prints a range only for states whose pgaCounts entry is non-zero.
     */
    public static final int[] pgaMin = new int[5];

    public static final int[] pgaMax = new int[5];

    /**
     * A long holds the sum so that adding many int readings does not overflow; dividing it by
     * pgaCounts gives the mean.
     */
    public static final long[] pgaSum = new long[5];

    public static long sessionMs;

    public static long lastLevelMs;

    public static String config;

    public static final AntennaTelemetry INSTANCE = new AntennaTelemetry();

    /**
     * -1 means no level has been recorded since load or the last reset.
     */
    public static int lastLevel;

    public static int sessionCount;

    /**
     * volatile so a callback set on one thread is seen by the thread calling sendReport; while it
     * is null the report is built and dropped.
     */
    public static volatile Function1<String, Unit> sink;

    static {
        for (int i = 0; i < 5; i++) {
            pgaMin[i] = Integer.MAX_VALUE;
        }
        for (int i2 = 0; i2 < 5; i2++) {
            pgaMax[i2] = Integer.MIN_VALUE;
        }
        lastLevel = -1;
        lastLevelMs = -1;
    }

    /**
     * synchronized on INSTANCE, the monitor recordLevel also takes, so a reset never interleaves
     * with a level update.
     */
    public final synchronized void reset() {
        Arrays.fill(counts, 0);
        otherCount = 0;
        Arrays.fill(pgaCounts, 0);
        Arrays.fill(pgaMin, Integer.MAX_VALUE);
        Arrays.fill(pgaMax, Integer.MIN_VALUE);
        Arrays.fill(pgaSum, 0L);
        lastLevel = -1;
        lastLevelMs = -1;
        config = null;
        sessionCount = 0;
        sessionMs = 0;
    }

    public static void sendReport() {
        StringBuilder sb = new StringBuilder("# ANT=init=");
        sb.append(counts[0]);
        sb.append(",dontknow=");
        sb.append(counts[1]);
        sb.append(",ok=");
        sb.append(counts[2]);
        sb.append(",short=");
        sb.append(counts[3]);
        sb.append(",open=");
        sb.append(counts[4]);
        if (otherCount > 0) {
            sb.append(",other=");
            sb.append(otherCount);
        }
        sb.append(",cfg=");
        String str = config;
        if (str == null) {
            str = "-";
        }
        sb.append(str);
        // Example: pgaCounts[2]=4, min 10, max 30, sum 80 appends ",pga_ok=10-30~20"; the mean
        // uses integer division, so it truncates.
        for (int i = 0; i < 5; i++) {
            if (pgaCounts[i] != 0) {
                sb.append(",pga_");
                sb.append(labels[i]);
                sb.append('=');
                sb.append(pgaMin[i]);
                sb.append('-');
                sb.append(pgaMax[i]);
                sb.append('~');
                sb.append(pgaSum[i] / pgaCounts[i]);
            }
        }
        String sb2 = sb.toString();
        try {
            // Reads the volatile once into a local, so the null check and the call see the same
            // callback; any Throwable from it is logged, not rethrown.
            Function1<String, Unit> dispatchFunction = sink;
            if (dispatchFunction != null) {
                dispatchFunction.invoke(sb2);
            }
        } catch (Throwable th) {
            Logger.instance.i(th, "AntennaTelemetry: sink failed");
        }
    }

    public static void recordLevel(int active) {
        long currentTimeMillis = System.currentTimeMillis();
        // same monitor as reset()
        synchronized (INSTANCE) {
            lastLevel = active;
            lastLevelMs = currentTimeMillis;
        }
    }
}
