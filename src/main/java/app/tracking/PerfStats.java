package app.tracking;

import android.os.Handler;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;

import app.buffer.ProviderFactory;
import app.log.Logger;
import app.overlay.TaskRunner;
import app.strings.StringDecoder;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Collects processing-time and delay statistics in static fields shared by all callers.
 */
public final class PerfStats {

	public static volatile String latestReport;

	public static volatile boolean enabled;

	public static int count;
	public static int sampleCount;
	public static int validCount;
	public static long totalNanos;
	public static long maxNanos;
	public static double sumSeconds;

	public static long lastLogMs;

	public static int windowCount;
	public static long windowSum;
	public static long windowMax;
	public static long windowStart;

	public static long prevSampleCount;
	public static long prevTotalNanos;
	public static long prevValidCount;
	public static double prevSumSeconds;

	public static long windowStartMs;

	public static final PerfStats INSTANCE;
	public static final Lazy handlerLazy;
	public static final Object lock;

	public static double maxSeconds;
	public static double minSeconds;

	public static long logIntervalMs;

	// Cleared once the source file cannot be read, so it is not retried.
	public static boolean fileReadable;

	public static final PerfMonitor reporter;

	// The current report window (PerfMonitor): start on the uptime and wall clocks, tick count,
	// summed and longest tick gap, next tick time and window length.
	public static long startNanos;
	public static long startWallMs;
	public static int eventCount;
	public static long pendingNanos;
	public static long startCount;
	public static long lastRunMs;
	public static long timeoutMs = 60000L;
	// Sensor sample count at the window start, and the best sensor rate seen.
	public static long windowNanos;
	public static double aidingAccuracy;
	public static volatile kotlin.jvm.functions.Function1<String, kotlin.Unit> listener;

	static {
		StringDecoder.decode(-8854753351157955523L);
		INSTANCE = new PerfStats();
		handlerLazy = LazyKt.lazy(new ProviderFactory(15));
		lock = new Object();
		// Infinite starting values let the first valid delay set both the minimum and the maximum.
		maxSeconds = Double.NEGATIVE_INFINITY;
		minSeconds = Double.POSITIVE_INFINITY;
		logIntervalMs = 60000L;
		fileReadable = true;
		reporter = new PerfMonitor();
	}

	public static Handler handler() {
		return (Handler) handlerLazy.getValue();
	}

	/** PerfMonitor's and TaskRunner's name for [handler]. */
	public static Handler getHandler() {
		return handler();
	}

	/** DeviceMessageHandler's name for [record]. */
	public static void recordSample(long startNanos, Long timestampMs) {
		record(startNanos, timestampMs);
	}

	public static void record(long startNanos, Long timestampMs) {
		if (!enabled) {
			return;
		}
		// The elapsed time uses the monotonic elapsed-realtime clock, so startNanos must come from
		// the same clock.
		long elapsed = SystemClock.elapsedRealtimeNanos() - startNanos;
		Double delaySeconds;
		// A missing or non-positive timestamp yields no delay, but the sample still counts toward
		// count and totalNanos.
		if (timestampMs != null && timestampMs > 0L) {
			delaySeconds = (System.currentTimeMillis() - timestampMs) / 1000.0;
		} else {
			delaySeconds = null;
		}
		// Counters change only under lock, so record never interleaves with the reset in
		// setEnabled.
		synchronized (lock) {
			count++;
			totalNanos += elapsed;
			if (elapsed > maxNanos) {
				maxNanos = elapsed;
			}
			// Delays beyond an hour either way are treated as clock errors.
			if (delaySeconds != null && delaySeconds > -3600.0 && delaySeconds < 3600.0) {
				validCount++;
				if (delaySeconds < minSeconds) {
					minSeconds = delaySeconds;
				}
				sumSeconds += delaySeconds;
				sampleCount++;
				if (delaySeconds > maxSeconds) {
					maxSeconds = delaySeconds;
				}
			}
		}
	}

	// Returns the first field of the first line of the source file, or null.
	public static String readFirstField() {
		if (!fileReadable) {
			return null;
		}
		try {
			File file = new File(StringDecoder.decode(-8854753282438478787L));
			Charset charset = Charsets.UTF_8;
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset), 8192);
			String line;
			try {
				line = reader.readLine();
			} catch (Throwable t) {
				CloseableKt.closeFinally(reader, t);
				throw t;
			}
			// A successful read closes the reader here; a failed read closes it with the error
			// attached.
			CloseableKt.closeFinally(reader, null);
			if (line != null) {
				List list = StringsKt.split(line, new String[]{StringDecoder.decode(-8854753342568020931L)}, false, 0);
				if (list != null) {
					return (String) CollectionsKt.firstOrNull(list);
				}
			}
			return null;
		} catch (Throwable t) {
			// Any failure, including a missing file, stops all further reads.
			fileReadable = false;
			return null;
		}
	}

	/** Starts a report window at [now] (uptime ms). */
	public static void start(long now) {
		startNanos = now;
		startWallMs = System.currentTimeMillis();
		eventCount = 0;
		pendingNanos = 0L;
		startCount = 0L;
	}

	public static void resetWindow(long start) {
		windowStart = start;
		windowStartMs = System.currentTimeMillis();
		windowCount = 0;
		windowMax = 0L;
		windowSum = 0L;
	}

	public static void setEnabled(boolean enabled) {
		// Setting the current value again does nothing, so the statistics are not reset twice.
		if (enabled == PerfStats.enabled) {
			return;
		}
		PerfStats.enabled = enabled;
		if (enabled) {
			handler().post(new TaskRunner(3));
			synchronized (lock) {
				// Enabling starts the totals from zero; disabling leaves them as they were.
				minSeconds = Double.POSITIVE_INFINITY;
				count = 0;
				validCount = 0;
				totalNanos = 0L;
				maxNanos = 0L;
				sumSeconds = 0.0;
				maxSeconds = Double.NEGATIVE_INFINITY;
				sampleCount = 0;
			}
		} else {
			handler().post(new TaskRunner(4));
		}
		Logger.instance.info(StringDecoder.decode(-8854751895164042179L),
				StringDecoder.decode(enabled ? -8854751955293584323L : -8854751989653322691L));
	}

}
