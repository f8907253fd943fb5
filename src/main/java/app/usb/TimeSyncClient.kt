package app.usb

import app.compat.CompatHelper
import app.device.model.BluetoothCommand
import app.device.model.CommandType2
import app.log.Logger
import app.tracking.GpsSessionBase
import app.tracking.StartupTimeline
import java.util.Date
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Delivers wall-clock time to a device over its link. An HTTP loop and an NTP
 * loop probe for the current time until one of them gets it delivered, and
 * every probe is reported as one "# TIMESYNC=v1" line to the log and the sink.
 */
class TimeSyncClient(
    private val transport: String,
    private val sender: CompatHelper
) {
    /**
     * Set by start; the HTTP loop's wait length and the since_link field in every line are
     * measured from it.
     */
    private var linkStartMillis = 0L

    /**
     * Zero means no feed has been recorded. stop clears it, and awaitOfflineFeedWindow then cannot
     * return true until a feed is recorded again.
     */
    @JvmField @Volatile internal var lastFeedMillis = 0L

    private var httpJob: Job? = null
    private var ntpJob: Job? = null

    // The scope the loops run under, so a resync can relaunch them.
    private var scope: CoroutineScope? = null
    @JvmField internal val lock = Any()

    // Base for the echo skew: the device's clock in seconds and when it was taken.
    @JvmField @Volatile internal var baseMillis = 0L

    @JvmField @Volatile internal var baseSeconds = 0L

    // Set while a time send is in flight, and when it was requested.
    @JvmField internal var requested = false
    private var requestedAtMillis = 0L

    // Wakes the HTTP loop before its wait is over.
    internal val resyncTrigger: Channel<Unit> = Channel(Channel.CONFLATED)

    /**
     * Set only by a positive ack. Both loops exit once it is true.
     */
    @JvmField @Volatile internal var delivered = false

    // The config the time was delivered under, and the config of the current link.
    @JvmField @Volatile internal var deliveredEcho: Int? = null

    @JvmField @Volatile internal var echoConfig: Int? = null

    @Volatile private var lastResyncMillis = 0L

    /**
     * The last time value computed for a payload, or -1 when none has been computed for the
     * current send.
     */
    @JvmField @Volatile internal var pendingMillis: Long = -1L

    internal suspend fun httpLoop() {
        var attempt = 0
        while (coroutineContext.isActive && !delivered) {
            if (sender.isConnected()) {
                attempt++
                probe("http", attempt) { HttpNowAction(this)() as ProbeAttempt }
            }
            // Checked again so that a delivery during the probe ends the loop without another
            // wait.
            if (delivered) return
            // Short waits right after the link came up, longer ones later.
            val wait = if (System.currentTimeMillis() - linkStartMillis < 120000L) 5000L else 30000L
            // Null on timeout. A poke or resync ends the wait early, and the conflated channel
            // folds several pokes into one wake-up.
            withTimeoutOrNull(wait) { ReceiveLoopAction(this@TimeSyncClient)() }
        }
    }

    internal suspend fun ntpLoop() {
        // The first NTP probe comes 10 s after launch, so early on the HTTP loop probes alone.
        delay(10000L)
        var attempt = 0
        while (coroutineContext.isActive && !delivered) {
            if (sender.isConnected()) {
                attempt++
                probe("ntp", attempt) { NtpNowAction(this)() as ProbeAttempt }
            }
            if (delivered) return
            delay(60000L)
        }
    }

    /**
     * Sends the current time to the device. Returns without doing anything if
     * the time was already delivered or another send is still in flight.
     */
    suspend fun sendTime(
        path: String,
        attempt: Int,
        result: ProbeAttempt,
        time: Date,
        elapsedMillis: Long,
        clockMillis: Long,
        nowMillis: Long
    ) {
        val now = System.currentTimeMillis()
        // Claiming under the lock means only one of the two loops sends at a time.
        val won = synchronized(lock) {
            // A send that stayed unanswered for 15 s no longer blocks a new one.
            val stale = requested && now - requestedAtMillis > 15000L
            if (delivered || requested && !stale) {
                false
            } else {
                requested = true
                requestedAtMillis = now
                true
            }
        }
        if (!won) {
            Logger.instance.e("TimeSync[$transport]: $path lost the race, time already on the way")
            return
        }
        // Wait up to 2 s for the outgoing queue to drain.
        val deadline = System.currentTimeMillis() + 2000L
        while (true) {
            val idle = when (sender.kind) {
                7 -> (sender.target as BluetoothGpsConnection).outbox.isEmpty
                else -> (sender.target as UsbSerialMonitor).outbox.isEmpty
            }
            if (idle || System.currentTimeMillis() >= deadline) break
            delay(100L)
        }
        // Evaluated when a payload is built, so the probed time moves forward by the elapsed clock
        // since the answer. For example, an answer at clock 50 000 and a build at 51 200 add 1.2
        // s.
        val timeSource = ExpiryCalculator(clockMillis, time, this)
        pendingMillis = -1L
        StartupTimeline.markTimeRequest(if (result.fieldName == "memory") "server" else "$path:${result.host}")
        // The ack clears requested so the next probe may claim a send. An accepted one records
        // the config it was delivered under, which start compares against.
        val onAck = SyncCompletionHandler(this, path, attempt, result, elapsedMillis, nowMillis)
        when (sender.kind) {
            7 -> {
                val session: GpsSessionBase = sender.target as BluetoothGpsConnection
                val command = BluetoothCommand(
                    CompatHelper.buildTimePayload(timeSource),
                    CommandType2.TIME_REQUEST,
                    CommandType2.TIME_DONE,
                    false,
                    BooleanForwarder(onAck, 0)
                )
                // The refresher is given the same timeSource as the first payload.
                command.reference = PayloadRefresher(timeSource)
                session.enqueue(command)
            }
            else -> {
                val session: GpsSessionBase = sender.target as UsbSerialMonitor
                val command = BluetoothCommand(
                    CompatHelper.buildSerialTimePayload(timeSource),
                    CommandType2.TIME_REQUEST,
                    CommandType2.TIME_DONE,
                    false,
                    BooleanForwarder(onAck, 1)
                )
                command.reference = SerialPayloadRefresher(timeSource)
                session.enqueue(command)
            }
        }
    }

    /**
     * Waits while [condition] holds, for at most 8 s. Returns true as soon as the
     * last feed is at least 3 s old, false otherwise.
     */
    suspend fun awaitOfflineFeedWindow(condition: () -> Boolean): Boolean {
        val startedAt = System.currentTimeMillis()
        while (condition() && System.currentTimeMillis() - startedAt < 8000L) {
            val last = lastFeedMillis
            if (last > 0L && System.currentTimeMillis() - last >= 3000L) {
                return true
            }
            delay(250L)
        }
        return false
    }

    fun reset() {
        synchronized(lock) {
            httpJob?.cancel()
            ntpJob?.cancel()
            httpJob = null
            ntpJob = null
            delivered = false
            deliveredEcho = null
            lastFeedMillis = 0L
            requested = false
            baseSeconds = 0L
        }
    }

    fun start(scope: CoroutineScope, config: Int?) {
        synchronized(lock) {
            // Loops that are still running are left alone.
            if (httpJob?.isActive == true || ntpJob?.isActive == true) return
            val wasDelivered = delivered
            val deliveredConfig = deliveredEcho
            // A config re-read on the same link does not resend. The sync is skipped when either
            // config is unknown or both match; only a differing config restarts it.
            if (wasDelivered && (config == null || deliveredConfig == null || config == deliveredConfig)) {
                Logger.instance.e("TimeSync[$transport]: config re-read, time already delivered on this link — skip")
                return
            }
            echoConfig = config
            linkStartMillis = System.currentTimeMillis()
            delivered = false
            requested = false
            baseSeconds = 0L
            this.scope = scope
            Logger.instance.e("TimeSync[$transport]: start")
            launchLoops(scope)
        }
    }

    fun request(reason: String) {
        if (delivered) return
        Logger.instance.e("TimeSync[$transport]: poke ($reason)")
        resyncTrigger.trySend(Unit)
    }

    /** One probe of one source; a good answer goes on to [sendTime]. */
    suspend fun probe(path: String, attempt: Int, query: suspend () -> ProbeAttempt) {
        val startedAt = System.currentTimeMillis()
        // A server time learnt within the last hour is reused instead of probing.
        var remembered: ProbeAttempt? = null
        val serverMillis = NetworkTimeSource.epochAnchorMillis
        if (serverMillis > 0L) {
            // The age is taken on the elapsed clock since the server time was captured. A negative
            // age, or one over 1 h, falls through to a fresh query. For example, a capture 10 min
            // ago gives serverMillis + 600 000.
            val age = NetworkTimeSource.clock() - NetworkTimeSource.elapsedAnchorMillis
            if (age >= 0L && age <= 3600000L) {
                val date = Date(serverMillis + age)
                if (NetworkTimeSource.isSane(date)) {
                    remembered = ProbeAttempt(QueryStatus.OK, date, "memory", 0L, "memory")
                }
            }
        }
        val result = remembered ?: try {
            query()
        } catch (error: Throwable) {
            Logger.instance.i(error, "TimeSync[$transport]: $path probe crashed")
            ProbeAttempt(QueryStatus.NO_ANSWER, null, "-", 0L, "-")
        }
        // Taken after the query, so timeSource only adds the time that passes after the answer.
        val clockMillis = NetworkTimeSource.clock()
        val nowMillis = System.currentTimeMillis()
        val elapsedMillis = nowMillis - startedAt
        val time = result.time
        if (result.outcome != QueryStatus.OK || time == null) {
            logResult(path, attempt, result, elapsedMillis, false, null, nowMillis, null)
            return
        }
        sendTime(path, attempt, result, time, elapsedMillis, clockMillis, nowMillis)
    }

    fun launchLoops(scope: CoroutineScope) {
        // Each loop is launched only if it is not already active, so a resync never runs a loop
        // twice.
        if (httpJob?.isActive != true) {
            httpJob = scope.launch { HttpLoopAction(this@TimeSyncClient)() }
        }
        if (ntpJob?.isActive == true) return
        ntpJob = scope.launch { NtpLoopLambda(this@TimeSyncClient)(this) }
    }

    fun logResult(
        path: String,
        attempt: Int,
        answer: ProbeAttempt,
        elapsedMillis: Long,
        sent: Boolean,
        ackWhileStopped: Boolean?,
        nowMillis: Long,
        echoAgeMs: Long?
    ) {
        val sinceLink = System.currentTimeMillis() - linkStartMillis
        val line = buildString {
            append("# TIMESYNC=v1 ")
            append("t:").append(System.currentTimeMillis())
            append(" tr:").append(transport)
            append(" path:").append(if (answer.fieldName == "memory") "server" else path)
            append(" att:").append(attempt)
            append(" src:").append(answer.host)
            append(" out:").append(answer.outcome.name.lowercase())
            append(" field:").append(answer.fieldName)
            append(" took:").append(elapsedMillis)
            append(" since_link:").append(formatSeconds(sinceLink))
            append(" skew:")
            val device = answer.time
            // Whole seconds, truncated toward zero. For example, a time 2 500 ms ahead of
            // nowMillis logs 2.
            append(if (device != null) (device.time - nowMillis) / 1000 else "-")
            append(" sent:").append(if (sent) 1 else 0)
            append(" ack:")
            // "-" means no ack result was given, as for probes that never sent.
            append(if (ackWhileStopped != null) if (ackWhileStopped) "1" else "0" else "-")
            if (echoAgeMs != null) append(" age:").append(echoAgeMs)
        }
        Logger.instance.e("TimeSync[$transport]: ${line.removePrefix("# ")}")
        try {
            // A failing sink is only logged, so it cannot break the probe or the ack path.
            sink?.invoke(line)
        } catch (error: Throwable) {
            Logger.instance.i(error, "TimeSync[$transport]: sink failed")
        }
    }

    companion object {
        // Receives every TIMESYNC line.
        @JvmField
        @Volatile
        var sink: ((String) -> Unit)? = null

        /** Seconds between the device's echoed time and the one expected from the base, or null without a base. */
        @JvmStatic
        fun echoDiffSeconds(client: TimeSyncClient, deviceSeconds: Long): Long? {
            val now = System.currentTimeMillis()
            val base = client.baseSeconds
            // Both base fields must be set. stop, start and a resync zero baseSeconds, so there is
            // no base until it is set again. For example, base 1000 s set 4 500 ms ago expects
            // 1004; a device at 1007 gives 3.
            if (base > 0L && client.baseMillis > 0L) {
                return abs(deviceSeconds - ((now - client.baseMillis) / 1000 + base))
            }
            return null
        }

        /** Starts a new sync after an echo mismatch, at most once every 5 s. */
        @JvmStatic
        fun onEchoMismatch(client: TimeSyncClient, diffSeconds: Long) {
            val now = System.currentTimeMillis()
            // lastResyncMillis moves only when a resync actually happens, so the 5 s cooldown
            // counts from the last real resync.
            val sent = now - client.lastResyncMillis >= 5000L
            if (sent) {
                client.lastResyncMillis = now
                val reason = "echo_diff=${diffSeconds}s"
                synchronized(client.lock) {
                    // Clearing these lets both loops run again and lets the next probe claim a
                    // send.
                    client.delivered = false
                    client.requested = false
                    client.baseSeconds = 0L
                    Logger.instance.e("TimeSync[${client.transport}]: resync ($reason)")
                    val scope = client.scope
                    if (scope != null) {
                        client.launchLoops(scope)
                    }
                }
                // Wakes the HTTP loop if it is still waiting, so the resync probes at once.
                client.resyncTrigger.trySend(Unit)
            } else {
                Logger.instance.e("TimeSync[${client.transport}]: echo diff ${diffSeconds}s, resend on cooldown")
            }
            val transport = client.transport
            val sinceLink = now - client.linkStartMillis
            // The line is written for cooldowns too, with out:cooldown and sent:0.
            val line = StringBuilder("# TIMESYNC=v1 t:").append(now).append(" tr:").append(transport)
                .append(" path:echo att:0 src:module out:").append(if (sent) "mismatch" else "cooldown")
                .append(" field:echo took:0 since_link:").append(formatSeconds(sinceLink)).append(" skew:")
                .append(diffSeconds).append(" sent:").append(if (sent) 1 else 0).append(" ack:-").toString()
            Logger.instance.e("TimeSync[${client.transport}]: ${line.removePrefix("# ")}")
            try {
                sink?.invoke(line)
            } catch (error: Throwable) {
                Logger.instance.i(error, "TimeSync[${client.transport}]: sink failed")
            }
        }

        /**
         * Locale.US keeps the decimal point a dot. For example, 1234 ms gives "1.2".
         */
        @JvmStatic
        fun formatSeconds(millis: Long): String =
            String.format(Locale.US, "%.1f", millis / 1000.0)
    }
}
