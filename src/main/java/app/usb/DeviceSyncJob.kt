/*
 * Runs one device sync of up to five attempts. Each attempt checks the device link, posts a
 * request built from the device configuration to AssistServer, waits for the device to confirm the
 * clock, stores the registration flag, and pushes the subscription and decoded assist data to the
 * device. A failure in an attempt is handled in that attempt's catch, which records the trace,
 * publishes a status and may feed fallback assist data once. Flags kept across attempts choose the
 * final status and the trace's finish label. The finally block finishes the trace, clears
 * operationPending and may queue a RETRY run.
 */
package app.usb

import android.os.SystemClock
import app.buffer.CarFunctionReference
import app.device.AssistData
import app.device.model.BluetoothCommand
import app.device.model.BtStateChanged
import app.device.model.CommandType2
import app.device.model.ConnectionState2
import app.device.model.DeviceConfiguration
import app.device.model.IdleStatus
import app.device.model.SyncMode
import app.device.model.SyncReason
import app.device.model.SyncStateChanged
import app.device.model.SyncedStatus
import app.device.model.TextFlagEvent
import app.device.model.TimedFlagStatus
import app.log.Logger
import app.setup.DeviceHelper
import app.status.StatusUtils
import app.strings.StringDecoder
import app.sync.AssistFeeder
import app.sync.AssistServer
import app.sync.NetworkErrors
import app.tracking.LocationTracker
import app.tracking.LambdaFunction
import java.io.IOException
import java.util.Base64
import kotlin.text.Charsets
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import org.velneno.hwgps.model.DeviceHttpRequest
import org.velneno.hwgps.model.DeviceHttpResponse
import org.velneno.hwgps.model.Subscription
import org.velneno.hwgps.model.Version

/**
 * One device sync run: up to five attempts to post the device state to the
 * server and feed the returned assist data to the device.
 */
class DeviceSyncJob(
    private val syncType: SyncMode,
    private val controller: DeviceSession,
) {
    /**
     * Run one sync. The trace is always finished and the pending-operation
     * flags are always reset, also when the run fails.
     */
    suspend fun run() {
        val v = controller
        val trace = AssistTrace(StringDecoder.decode(-8854442021863570371L), syncType.name)
        // The trace is handed to the session before the first attempt, so every request, gate and
        // send recorded below lands on the object the session holds.
        v.setState(trace)

        // blocked marks a stop caused by the device link being down; it picks the finish label and
        // suppresses the follow-up retry in finally.
        var blocked = false
        // requestSent becomes true once an attempt gets past the throttle check, even if the post
        // then fails; if it stays false, the final status is IdleStatus.
        var requestSent = false
        var hadInternet = false
        // networkOnly starts true and is cleared by any failure that NetworkErrors does not class
        // as transient; together with hadInternet it decides whether the run ends as idle.
        var networkOnly = true
        // fallbackAttempted comes from the fetch result, and fallbackApplied is set only after
        // fallback data was fed; either one stops a second fallback.
        var fallbackAttempted = false
        var fallbackApplied = false

        try {
            for (attempt in 0 until 5) {
                // Linear backoff of attempt × 2 s gives waits of 0, 2, 4, 6 and 8 s before
                // attempts 1 to 5, or 20 s in total before the last one, not counting request time
                // or the extra wait after a failure.
                delay(attempt * 2000L)
                Logger.debug(
                    StringDecoder.decode(-8854442039043439555L) + attempt +
                        StringDecoder.decode(-8854442193662262211L) + v.isConnected() +
                        StringDecoder.decode(-8854442240906902467L) + v.isLinkReady() +
                        StringDecoder.decode(-8854442322511281091L) + v.handshakeComplete +
                        StringDecoder.decode(-8854442412705594307L) + v.isThrottled()
                )
                // Internet availability is only logged and remembered here; a missing connection
                // does not skip the attempt.
                val internet = v.isInternetAvailable()
                Logger.debug(StringDecoder.decode(-8854442498604940227L) + internet)
                LocationTracker.logMessage(
                    StringDecoder.decode(-8854442636043893699L),
                    StringDecoder.decode(-8854442657518730179L) +
                        (attempt + 1) + StringDecoder.decode(-8854442709058337731L) +
                        internet + StringDecoder.decode(-8854442756302977987L) +
                        requestSent
                )

                // Device link is down: report it and stop.
                if (!v.isConnected() || !v.isLinkReady() || !v.handshakeComplete) {
                    Logger.debug(
                        StringDecoder.decode(-8854442833612389315L) + v.isConnected() +
                            StringDecoder.decode(-8854442996821146563L) + v.isLinkReady() +
                            StringDecoder.decode(-8854443078425525187L) + v.handshakeComplete
                    )
                    // A throttled session gets no UNAVAILABLE status, but the run still stops.
                    if (!v.isThrottled()) {
                        val status = TimedFlagStatus(SyncReason.UNAVAILABLE, System.currentTimeMillis())
                        v.syncStatus = status
                        v.dispatchMessage(SyncStateChanged(status))
                    }
                    blocked = true
                    // Leaving the loop here ends the run after the first attempt that finds the
                    // link down; no later attempt re-checks it.
                    break
                }
                if (internet) {
                    hadInternet = true
                }

                // requestStart stays 0 until just before the post, so the catch records a trace
                // entry only for failures after the post began. recorded stops that entry from
                // being added twice.
                var requestStart = 0L
                var recorded = false
                try {
                    // A throttled session ends the loop before requestSent is set, so a run
                    // throttled on its first attempt counts as having sent no request.
                    if (v.isThrottled()) {
                        Logger.debug(StringDecoder.decode(-8854443168619838403L))
                        break
                    }
                    requestSent = true

                    // Only one include item is asked for when the module has no subscription or
                    // fallback data was already applied in this run; otherwise three are asked
                    // for.
                    val include = if (!v.getDeviceInfo().hasSubscription() || fallbackApplied) {
                        Logger.info(StringDecoder.decode(-8854443735555521475L))
                        listOf(StringDecoder.decode(-8854443988958591939L))
                    } else {
                        Logger.info(StringDecoder.decode(-8854443404843039683L))
                        listOf(
                            StringDecoder.decode(-8854443636771273667L),
                            StringDecoder.decode(-8854443671131012035L),
                            StringDecoder.decode(-8854443701195783107L)
                        )
                    }
                    // If the package lookup fails, the app version is sent as null instead of
                    // failing the attempt.
                    val appVersion: Int? = try {
                        v.context.packageManager.getPackageInfo(v.context.packageName, 0).versionCode
                    } catch (e: Exception) {
                        Logger.warn(e, StringDecoder.decode(-8854444023318330307L))
                        null
                    }
                    val request = DeviceHttpRequest(
                        StringDecoder.decode(-8854444169347218371L),
                        v.getDeviceInfo().serial(),
                        v.getDeviceInfo().version?.code,
                        appVersion,
                        v.getDeviceInfo().hardwareRevision,
                        v.getDeviceInfo().model(),
                        v.getDeviceInfo().region(),
                        include
                    )
                    Logger.info(
                        StringDecoder.decode(-8854444173642185667L) + request.serial +
                            StringDecoder.decode(-8854444319671073731L) + request.buildNumber +
                            StringDecoder.decode(-8854444358325779395L) + request.include
                    )
                    LocationTracker.logMessage(
                        StringDecoder.decode(-8854444405570419651L),
                        StringDecoder.decode(-8854444427045256131L) +
                            request.include.joinToString(StringDecoder.decode(-8854444543009373123L))
                    )

                    requestStart = SystemClock.elapsedRealtime()
                    val response = AssistServer.post(v.context, request)
                    val elapsed = SystemClock.elapsedRealtime() - requestStart
                    // A non-success response gets its own trace entry with the status code, and
                    // parsing still runs. recorded is set so that, if parsing then throws, the
                    // catch adds no second entry.
                    if (!response.isSuccessful) {
                        trace.request(
                            attempt + 1,
                            v.serverUrl,
                            v.getDeviceInfo().hasSubscription(),
                            v.getServerHost(),
                            elapsed,
                            StringDecoder.decode(-8854444749167803331L) + response.code(),
                            null
                        )
                        recorded = true
                    }

                    val body: DeviceHttpResponse = DeviceHelper.parseResponse(response, request.serial)
                    trace.request(
                        attempt + 1,
                        v.serverUrl,
                        v.getDeviceInfo().hasSubscription(),
                        v.getServerHost(),
                        elapsed,
                        StringDecoder.decode(-8854444774937607107L),
                        body
                    )
                    recorded = true

                    // Sync device time with the server time
                    NetworkTimeSource.setBaseline(body.time)
                    // The clock-sync request goes out only for a positive server time, and it must
                    // precede the wait loop below, which polls clockSync.delivered.
                    if (body.time > 0L) {
                        v.clockSync.request(StringDecoder.decode(-8854444787822508995L))
                    }
                    Logger.info(
                        StringDecoder.decode(-8854444839362116547L) + (body.subscription != null) +
                            StringDecoder.decode(-8854445024045710275L) + body.registered +
                            StringDecoder.decode(-8854445084175252419L) + (body.ephemeris != null) +
                            StringDecoder.decode(-8854445152894729155L) + (body.offline != null) +
                            StringDecoder.decode(-8854445213024271299L) + (body.almanac != null)
                    )

                    // Wait up to 15 s for the device to confirm the clock.
                    var waited = 0L
                    // The wait stops early if the link drops. At 250 ms steps the 15 s cap allows
                    // at most 60 polls.
                    while (!v.clockSync.delivered && waited < 15000L && v.isConnected() && v.isLinkReady()) {
                        delay(250L)
                        waited += 250L
                    }
                    if (!v.clockSync.delivered) {
                        trace.gate(waited)
                        Logger.info(StringDecoder.decode(-8854445672585771971L))
                        // Without clock confirmation the attempt gives up and the next attempt
                        // starts after its backoff, with no success status published and
                        // requestSent left true.
                        continue
                    }

                    // The success status is published before the registration and assist data are
                    // sent, so it does not depend on those sends.
                    v.onSyncSucceeded()
                    val synced = SyncedStatus(System.currentTimeMillis())
                    v.syncStatus = synced
                    v.dispatchMessage(SyncStateChanged(synced))

                    val registered = body.registered
                    if (registered != null) {
                        v.dispatchMessage(TextFlagEvent(v.getDeviceInfo().serial(), registered))
                    }
                    // When the response has no registered flag, a present subscription counts as
                    // registered, and a model value equal to the decoded constant counts as
                    // unregistered; in any other case the stored flag is left as it is.
                    when (body.registered) {
                        true -> {
                            DeviceHelper.setRegistered(v.context, true)
                            Logger.info(StringDecoder.decode(-8854445930283809731L))
                        }
                        false -> {
                            DeviceHelper.setRegistered(v.context, false)
                            Logger.info(StringDecoder.decode(-8854446106377468867L))
                        }
                        null -> {
                            if (body.subscription != null) {
                                DeviceHelper.setRegistered(v.context, true)
                                Logger.info(StringDecoder.decode(-8854446299650997187L))
                            } else if (v.getDeviceInfo().model() == StringDecoder.decode(-8854446475744656323L)) {
                                DeviceHelper.setRegistered(v.context, false)
                                Logger.info(StringDecoder.decode(-8854446522989296579L))
                            }
                        }
                    }

                    // fed gathers labels of the pieces sent to the device and is passed to the
                    // feeder and then to trace.send, so the trace lists what this attempt
                    // delivered.
                    val fed = ArrayList<String>()
                    val subscription = body.subscription
                    if (subscription != null) {
                        val json = Json.encodeToString(Subscription.serializer(), subscription)
                        fed.add(StringDecoder.decode(-8854446742032628675L))
                        val bytes = json.toByteArray(Charsets.UTF_8)
                        // The subscription goes to the device as UTF-8 JSON in a
                        // SUBSCRIPTION_REQUEST command that expects SUBSCRIPTION_DONE.
                        v.sendCommand(
                            BluetoothCommand(
                                bytes,
                                CommandType2.SUBSCRIPTION_REQUEST,
                                CommandType2.SUBSCRIPTION_DONE,
                                false,
                                TraceCallback(trace, 0)
                            )
                        )
                    }
                    // Each field that is present is Base64-decoded, and a missing field stays
                    // null. Malformed Base64 throws IllegalArgumentException, which the catch
                    // handles as a failed attempt.
                    val ephemeris = body.ephemeris?.let { Base64.getDecoder().decode(it) }
                    val offline = body.offline?.let { Base64.getDecoder().decode(it) }
                    val almanac = body.almanac?.let { Base64.getDecoder().decode(it) }

                    // The main feed passes reference index 9 for a UsbSerialMonitor session and 7
                    // otherwise, with controller callbacks 0 and 1. The fallback feed below uses 8
                    // or 6 and callbacks 2 and 3.
                    AssistFeeder.feed(
                        AssistData(ephemeris = ephemeris, offline = offline, almanac = almanac),
                        StringDecoder.decode(-8854446819342040003L),
                        trace,
                        fed,
                        FeedProgress(v, null),
                        CarFunctionReference(v, if (v is UsbSerialMonitor) 9 else 7),
                        v.scope,
                        ControllerCallback(v, 0),
                        ControllerCallback(v, 1)
                    )
                    trace.send(fed)
                    // After a 5 s pause the session is marked CONFIGURED, and 100 ms later the
                    // device is told to re-read its configuration.
                    delay(5000L)
                    v.dispatchMessage(BtStateChanged(ConnectionState2.CONFIGURED))
                    delay(100L)
                    Logger.info(StringDecoder.decode(-8854446849406811075L))
                    Logger.info(StringDecoder.decode(-8854446931011189699L))
                    v.sendCommand(
                        BluetoothCommand(
                            ByteArray(0),
                            CommandType2.CONFIG_REREAD,
                            CommandType2.CONFIG_REREAD,
                            false,
                            LambdaFunction(10)
                        )
                    )
                    // A completed attempt ends the loop, so no later attempt runs after a success.
                    break
                } catch (e: Exception) {
                    // Any non-transient failure clears networkOnly for the rest of the run, so the
                    // run cannot end as idle on the no-internet rule.
                    if (!NetworkErrors.isTransient(e)) {
                        networkOnly = false
                    }
                    if (requestStart != 0L && !recorded) {
                        trace.request(
                            attempt + 1,
                            v.serverUrl,
                            v.getDeviceInfo().hasSubscription(),
                            v.getServerHost(),
                            SystemClock.elapsedRealtime() - requestStart,
                            errorLabel(e),
                            null
                        )
                    }
                    e.printStackTrace()
                    Logger.error(StringDecoder.decode(-8854447167234390979L) + e.message)
                    // The error status carries the session's reason for the exception and its
                    // fallback flag. Its last flag is true only when the module has a subscription
                    // and no fallback was applied in this run.
                    if (!v.isThrottled()) {
                        val status = TimedFlagStatus(
                            v.reasonFor(e),
                            System.currentTimeMillis(),
                            v.usingFallback,
                            v.getDeviceInfo().hasSubscription() && !fallbackApplied
                        )
                        v.syncStatus = status
                        v.dispatchMessage(SyncStateChanged(status))
                    }

                    // Network failure: try the fallback assist source once.
                    if (!fallbackAttempted && !fallbackApplied && v.getDeviceInfo().hasSubscription() &&
                        NetworkErrors.isTransient(e) && v.isConnected() && v.isLinkReady()
                    ) {
                        // fallbackAttempted takes the fetch's own attempted flag, so a fetch that
                        // did not attempt leaves room to try again on a later transient failure.
                        val result = AssistServer.fetchFallback(
                            v.getDeviceInfo().hasSubscription(),
                            v.getDeviceInfo().region(),
                            trace,
                            AssistServer.fallbackSources(v.context)
                        )
                        fallbackAttempted = result.attempted
                        val data = result.data
                        // The link is checked again after the fetch, because the fetch may take
                        // long enough for the device to disconnect.
                        if (data != null && v.isConnected() && v.isLinkReady()) {
                            val fed = ArrayList<String>()
                            AssistFeeder.feed(
                                data,
                                StringDecoder.decode(-8854447330443148227L),
                                trace,
                                fed,
                                FallbackProgress(v, null),
                                CarFunctionReference(v, if (v is UsbSerialMonitor) 8 else 6),
                                v.scope,
                                ControllerCallback(v, 2),
                                ControllerCallback(v, 3)
                            )
                            trace.send(fed)
                            v.onFallbackApplied()
                            val status = TimedFlagStatus(SyncReason.FALLBACK, System.currentTimeMillis(), false)
                            v.syncStatus = status
                            v.dispatchMessage(SyncStateChanged(status))
                            // Once fallback data is applied, later attempts ask for only the
                            // single include item and no further fallback fetch is made. The loop
                            // still goes on to the next attempt.
                            fallbackApplied = true
                            delay(5000L)
                            v.sendCommand(
                                BluetoothCommand(
                                    ByteArray(0),
                                    CommandType2.CONFIG_REREAD,
                                    CommandType2.CONFIG_REREAD,
                                    false,
                                    LambdaFunction(11)
                                )
                            )
                        }
                    }
                    // A transient failure moves on to the next attempt after only its backoff,
                    // while any other failure waits 10 s more. For example, a non-transient
                    // failure in attempt 2 leads to 10 s plus 4 s before attempt 3.
                    delay(if (NetworkErrors.isTransient(e)) 0L else 10000L)
                }
            }

            // The final status is chosen in this order: IdleStatus if no request was sent, then
            // FALLBACK if fallback was applied here or the session is using it, then IdleStatus if
            // every failure was transient and internet was never seen. Otherwise the status
            // published by the last attempt is kept.
            if (!v.isThrottled()) {
                val now = System.currentTimeMillis()
                val status: StatusUtils? = when {
                    !requestSent -> IdleStatus(now)
                    fallbackApplied || v.usingFallback -> TimedFlagStatus(SyncReason.FALLBACK, now, false)
                    networkOnly && !hadInternet -> IdleStatus(now)
                    else -> null
                }
                if (status != null) {
                    v.syncStatus = status
                    v.dispatchMessage(SyncStateChanged(status))
                }
            }
        } finally {
            // The finish label is picked in this order: throttled, then link blocked, then no
            // request sent, then the general label.
            trace.finish(
                if (v.isThrottled()) StringDecoder.decode(-8854447364802886595L)
                else if (blocked) StringDecoder.decode(-8854447377687788483L)
                else if (!requestSent) StringDecoder.decode(-8854447412047526851L)
                else StringDecoder.decode(-8854447446407265219L)
            )
            // The pending flag is cleared in finally, so a failed or cancelled run still lets the
            // session start a new operation.
            v.operationPending = false

            // Run again if another sync was requested while this one ran.
            val retry = v.retryRequested && !v.isThrottled() && !blocked
            // retryRequested is cleared whether or not the retry is queued, so a request for a
            // second sync is served at most once.
            v.retryRequested = false
            if (retry) {
                // The follow-up run is queued as SyncMode.RETRY through the session, not started
                // here.
                v.requestOperation(SyncMode.RETRY, true)
            }
        }
    }

    /** Short result label for a failed request. */
    private fun errorLabel(e: Exception): String = when (e) {
        is TimeoutCancellationException -> "timeout"
        is IOException -> "io:" + e.javaClass.simpleName.ifEmpty { "IOException" }
        else -> "err:" + e.javaClass.simpleName.ifEmpty { "Exception" }
    }
}

// The names the sync uses for the module's config and its fields.
private fun DeviceSession.getDeviceInfo(): DeviceConfiguration = deviceInfo
/**
 * The serial sent in the request and in the TextFlagEvent comes from serialNumber.
 */
private fun DeviceConfiguration.serial(): String? = serialNumber
private val DeviceConfiguration.version: Version? get() = fwVersion
/**
 * hardwareRevision returns the reboots field, and that value is what the request carries.
 */
private val DeviceConfiguration.hardwareRevision: Int get() = reboots
/**
 * model() returns subscriptionEndDate. That value is sent in the request and compared with a
 * constant when the response has no registered flag.
 */
private fun DeviceConfiguration.model(): String? = subscriptionEndDate
/**
 * region() returns mgaDate and is passed both to the request and to the fallback fetch.
 */
private fun DeviceConfiguration.region(): String? = mgaDate
// The module's subscription holds online assist data: it asks for the ephemeris.
private fun DeviceConfiguration.hasSubscription(): Boolean = mgaOnlineNeedLoad
