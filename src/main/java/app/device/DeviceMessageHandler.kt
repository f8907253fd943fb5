/*
 * Routes callbacks and USB messages from a connected device into app state. DeviceMessageHandler
 * is a two-argument callable, and its integer kind picks one of four actions on its owner: saving
 * a boolean preference, updating coordinates and refreshing a summary screen, starting a throttled
 * evidence fetch, or passing a message type and payload to the USB monitor. onUsbData records when
 * each message arrives and disarms the pending auto click. It then switches on the message type to
 * update the link state, parse fixes, load device properties, collect the hardware identity, and
 * match command acknowledgements or errors against pending transfers. Several branches return
 * early while a transfer is in progress.
 */
package app.device

import android.content.Context
import android.os.SystemClock

import kotlinx.coroutines.launch

import app.debuglog.UsbAutoClicker
import app.debuglog.Utils

import app.device.model.BtStateChanged
import app.device.model.ConnectionState2
import app.device.model.DeviceConfigChanged
import app.device.model.DisplayConfig
import app.device.model.MessageEvent
import app.device.model.NullCommand
import app.device.model.ParcelableIntPair
import app.device.model.TrackedLocation

import app.log.Logger

import app.settings.SummaryFragment

import app.setup.Prefs
import app.setup.TextHelper

import app.strings.StringDecoder

import app.sync.CompatUtils
import app.sync.FixStatus

import app.tracking.AidingSettings
import app.tracking.LambdaFunction
import app.tracking.LocationTracker
import app.tracking.OsrmSettings
import app.tracking.PerfStats
import app.tracking.PhoneEvidenceCoordinator
import app.tracking.PhoneEvidenceFetch
import app.tracking.ServiceHelper
import app.tracking.SpoofDetector
import app.tracking.StartupTimeline

import app.connection.ConnectionType

import app.usb.DisplayOptions
import app.usb.LinkState
import app.usb.SignalSender
import app.usb.TimeSyncClient
import app.usb.UsbSerialMonitor
import app.usb.submit

import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.util.Properties

import org.velneno.hwgps.model.Version
import org.velneno.hwgps.service.MainService

/**
 * The owner must have the type that kind expects, and the arguments must have the matching types,
 * or the casts throw ClassCastException. For example, kind 2 needs a PhoneEvidenceCoordinator
 * owner, a Boolean in a and a String in b.
 */
class DeviceMessageHandler(
    @JvmField val owner: Any,
    @JvmField val kind: Int
) : Function2<Any?, Any?, Unit> {
    /**
     * Any kind other than 0, 1 or 2 falls through to the USB branch, so kind 3 and kind -1 both
     * call onUsbData.
     */
    override operator fun invoke(a: Any?, b: Any?): Unit = when (kind) {
        0 -> {
            Prefs.putBoolean(owner as Context, a as String, b as Boolean)
            Unit
        }
        1 -> {
            val fragment = owner as SummaryFragment
            // The coordinates are stored before the refresh so that the fragment redraws with the
            // new values.
            LocationTracker.updateCoordinates(a as Double, b as Double)
            fragment.refresh()
            Unit
        }
        2 -> {
            val gate = owner as PhoneEvidenceCoordinator
            val isSaved = a as Boolean
            // The arguments are reordered here: a carries the saved flag and b carries the reason.
            dispatchEvidenceFetch(gate, b as String, isSaved)
            Unit
        }
        else -> {
            (owner as UsbSerialMonitor).onUsbData(a as Int, b as ByteArray)
            Unit
        }
    }
}

/**
 * Payloads shorter than 4 bytes are ignored and leave sequence and tag unchanged. Byte 0 becomes
 * the sequence and bytes 1 to 3 form a dotted tag, so bytes 05 01 02 0A give sequence 5 and tag
 * "1.2.10". Masking with 0xFF reads each byte as unsigned, so 0xFF yields 255 rather than -1.
 */
private fun onTraceheader(client: UsbSerialMonitor, traceb: ByteArray) {
    if (traceb.size < 4) return
    client.sequence = traceb[0].toInt() and 0xFF
    client.tag = "${traceb[1].toInt() and 0xFF}.${traceb[2].toInt() and 0xFF}.${traceb[3].toInt() and 0xFF}"
    val builder = StringBuilder()
    builder.append(StringDecoder.decode(-8854423158367206339L))
    Utils.appendIntThenDecoded(builder, client.sequence, -8854423278626290627L)
    Logger.instance.info(builder.append(client.tag).toString())
    // The event is posted after both fields are set, so listeners that read the client see the new
    // sequence and tag.
    client.postEvent(MessageEvent(client.tag))
}

/**
 * Four guards run in order: the local-only setting, the saved flag, an active job, and a
 * one-second throttle. Only a call that passes all four launches a new fetch. With a last fetch at
 * 10_000 ms, a call at 10_600 is skipped (600 < 1000) and a call at 11_000 proceeds.
 */
private fun dispatchEvidenceFetch(gate: PhoneEvidenceCoordinator, reason: String, isSaved: Boolean) {
    if (!OsrmSettings.isLocalOnly(gate.context)) return

    if (!LocationTracker.isSavedFlagSet()) return

    // Check if fetch is already active (without joining)
    val cached = gate.cachedFix
    // A completed or cancelled job is not active, so a new fetch may start after one. The job is
    // only checked, never joined, so this method does not suspend.
    if (cached != null && cached.isActive) {
        Logger.instance.debug("PhoneEvidenceCoordinator: fetch already active (reason=%s)", reason)
        return
    }

    // Throttle: at most one fetch start per second
    val now = gate.nowMsProvider()
    val lastFetchTime = gate.lastFetchTime
    // A lastFetchTime of 0 means no fetch has started yet, so the first call is never throttled.
    if (lastFetchTime != 0L && now - lastFetchTime < 1000L) {  // 1 second throttle
        return
    }

    // The timestamp is stored before the launch, so another call within the same second is
    // throttled even if the new job has not become active yet.
    gate.lastFetchTime = now

    // Launch fetch and store job for future completion checks
    gate.cachedFix = gate.scope.launch(block = PhoneEvidenceFetch(gate, reason, isSaved))
}

/**
 * Here b is the message type and data its payload. lastMessageAt is refreshed for every type,
 * including unknown types and messages that later return early.
 */
private fun UsbSerialMonitor.onUsbData(b: Int, data: ByteArray) {
    lastMessageAt = SystemClock.elapsedRealtime()
    // The reason string is built for every message, even when no click is armed, and it embeds the
    // formatted message type.
    val disarmReason = StringDecoder.decode(-8854420229199510467L) +
        String.format(StringDecoder.decode(-8854420297918987203L), b)
    // Any incoming message disarms a pending USB auto click
    if (UsbAutoClicker.armedAt != 0L) {
        // A value of zero means nothing is armed, so the disarm is logged only once per arming.
        UsbAutoClicker.armedAt = 0L
        Logger.instance.info(app.debuglog.Utils.concatWithChar("UsbAutoClick: disarmed (", ')', disarmReason))
    }
    when (b) {
        // Link state report: the first byte is a LinkState code, and any unknown code becomes
        // ERROR. The report is ignored during a transfer or when the payload is empty.
        128 -> {
            if (transferring || data.isEmpty()) return
            val okay2 = data[0].toInt() and 0xFF
            val currentState = LinkState.entries.find { it.code == okay2 } ?: LinkState.ERROR
            state = currentState
            val modsgli = Logger.instance
            modsgli.info(StringDecoder.decode(-8854420955048983491L) + state)

            // The buffer is replaced only for a CONNECTED report of exactly 7 bytes, by copying
            // bytes 1 to 6. Other lengths leave the previous buffer in place.
            if (state == LinkState.CONNECTED && data.size == 7) {
                buffer = data.sliceArray(1..6)
                modsgli.info(StringDecoder.decode(-8854421066718133187L) + buffer?.joinToString(
                    StringDecoder.decode(-8854421225631923139L),
                    transform = LambdaFunction(16)))
            }

            // Comparing the previous active flag with the new one tells a rising or falling edge
            // apart from a repeated state.
            val wasActive = active
            val nowActive = (currentState == LinkState.CONNECTED)
            active = nowActive

            // On a rising edge the retry counter, poll and reconnect flags are reset, aiding is
            // switched off, and lastFixTime is set to wall-clock time.
            if (nowActive && !wasActive) {
                StartupTimeline.beginTimeline(StringDecoder.decode(-8854421234221857731L))
                MainService.lastFixTime = System.currentTimeMillis()
                AidingSettings.enabled = false
                attempt = 0
                pollInProgress = false
                reconnectPending = false
                postEvent(BtStateChanged(ConnectionState2.CONNECTED))
            } else if (!nowActive && wasActive) {
                serverLinked = false
                hasNetwork = false
                retryAllowed = false
                scheduler.reset()
                permissionPending = false
                reconnectPending = false
                postEvent(BtStateChanged(ConnectionState2.DISCONNECTED))
                dispatchPacket(NullCommand)
            } else {
                // With no edge the state is still reposted, so every repeated CONNECTED report
                // produces another event.
                postEvent(
                    BtStateChanged(
                        when (currentState) {
                            LinkState.CONNECTED -> ConnectionState2.CONNECTED
                            else -> ConnectionState2.DISCONNECTED
                        }
                    )
                )
            }
        }

        // Fix packet, ignored during a transfer. p0 is taken before parsing, so the PerfStats
        // sample covers both parsing and dispatch.
        129 -> {
            if (transferring) return
            val p0 = SystemClock.elapsedRealtimeNanos()
            StartupTimeline.markPacketAt()
            // FixStatus is updated only when the parsed result is a TrackedLocation. Other result
            // types leave it unchanged.
            val responseFirstFix = CompatUtils.parsePacket(data, ConnectionType.USB)
            (responseFirstFix as? TrackedLocation)?.let { f ->
                FixStatus.updatedAt = SystemClock.elapsedRealtime()
                FixStatus.mock = f.mock
                FixStatus.accuracy = f.accuracy
                FixStatus.source = f.source
                FixStatus.speed = f.speed
            }

            // The pair's secondary value is treated as an echoed time. Only a difference over 3
            // seconds reports a mismatch: 4 triggers it, 3 does not, and a null result is skipped.
            if (responseFirstFix is ParcelableIntPair) {
                val messageData = Logger.instance
                messageData.info(StringDecoder.decode(-8854420370933431235L))
                val safdss = responseFirstFix.secondary

                val en = TimeSyncClient.echoDiffSeconds(scheduler, safdss.toLong())
                if (en != null && en > 3L) {
                    messageData.info(Utils.appendDecodedToString(
                        StringBuilder().append(StringDecoder.decode(-8854420512667352003L)).append(en),
                        -8854420628631468995L))
                    TimeSyncClient.onEchoMismatch(scheduler, en)
                }
            }
            // A DisplayConfig goes straight to LocationTracker.v4. Every other result, including
            // pairs and locations, goes through dispatchPacket.
            if (responseFirstFix is DisplayConfig) {
                LocationTracker.v4.dispatch(responseFirstFix)
            } else {
                dispatchPacket(responseFirstFix)
            }
            val loc = responseFirstFix as? TrackedLocation
            // A fix time is passed only for mock locations. Any other result records the sample
            // with null.
            PerfStats.recordSample(p0, loc?.takeIf { it.mock }?.time)
        }

        // Signal message, handled even during a transfer. First byte 9 launches SignalSender, 10
        // only logs a warning, and any other value is ignored.
        130 -> {
            if (data.isEmpty()) return
            when (data[0].toInt() and 0xFF) {
                9 -> {
                    Logger.instance.info(StringDecoder.decode(-8854420748890553283L))
                    launchScope().launch(block = SignalSender(this, null))
                }
                10 -> Logger.instance.warn(StringDecoder.decode(-8854420851969768387L))
            }
        }

        // Device properties as key=value text. Fields read with toInt() throw
        // NumberFormatException on malformed values. That exception is caught below, but fields
        // assigned earlier keep their new values, and later keys, hasNetwork and the config step
        // are skipped.
        131 -> {
            if (transferring) return
            try {
                val packet = String(data, Charsets.UTF_8)
                val hnMessage = Logger.instance
                hnMessage.info(StringDecoder.decode(-8854421251401726915L) + packet)

                val hnCommand = Properties()
                val fullString = ByteArrayInputStream(data)
                hnCommand.load(InputStreamReader(fullString))

                // A missing key leaves the existing field unchanged, so a partial message updates
                // only the keys it carries.
                hnCommand.getProperty(StringDecoder.decode(-8854421375955778499L))
                    ?.let { deviceInfo.measurementRate = it.toInt() }

                hnCommand.getProperty(StringDecoder.decode(-8854421431790353347L))
                    ?.let { deviceInfo.mgaOnlineNeedLoad = it.toBoolean() }

                hnCommand.getProperty(StringDecoder.decode(-8854421483329960899L))
                    ?.let { deviceInfo.subscriptionEndDate = it }

                hnCommand.getProperty(StringDecoder.decode(-8854421534869568451L))
                    ?.let { deviceInfo.reboots = it.toInt() }

                hnCommand.getProperty(StringDecoder.decode(-8854421569229306819L))
                    ?.let { deviceInfo.maxAltitudeThreshold = it.toInt() }

                hnCommand.getProperty(StringDecoder.decode(-8854421629358848963L))
                    ?.let { deviceInfo.minAltitudeThreshold = it.toInt() }

                hnCommand.getProperty(StringDecoder.decode(-8854421689488391107L))
                    ?.let { deviceInfo.maxSpeedThreshold = it.toInt() }

                hnCommand.getProperty(StringDecoder.decode(-8854421749617933251L))
                    ?.let { deviceInfo.startupDelay = it.toInt() }

                hnCommand.getProperty(StringDecoder.decode(-8854421801157540803L))
                    ?.let { deviceInfo.bleWatchdogTimeout = it.toInt() }

                hnCommand.getProperty(StringDecoder.decode(-8854421856992115651L))
                    ?.let { deviceInfo.gnssMod = it }

                hnCommand.getProperty(StringDecoder.decode(-8854421895646821315L))
                    ?.let { deviceInfo.gnssFwver = it }

                hnCommand.getProperty(StringDecoder.decode(-8854421942891461571L))
                    ?.let { deviceInfo.cfgApply = it }

                // From here on, numbers are parsed with the OrNull variants, so a malformed value
                // is skipped instead of aborting the rest of the message.
                hnCommand.getProperty(StringDecoder.decode(-8854421985841134531L))
                    ?.toLongOrNull()?.let { deviceInfo.ttffMs = it }

                hnCommand.getProperty(StringDecoder.decode(-8854422020200872899L))
                    ?.toLongOrNull()?.let { deviceInfo.bootSubscrMs = it }

                // Unlike the other fields, staticHold is always assigned: a missing or blank value
                // such as "  " clears it to null.
                deviceInfo.staticHold = hnCommand.getProperty(StringDecoder.decode(-8854422084625382339L))
                    ?.trim()?.ifEmpty { null }

                hnCommand.getProperty(StringDecoder.decode(-8854422136164989891L))
                    ?.toIntOrNull()?.let { deviceInfo.orbEph0 = it }

                hnCommand.getProperty(StringDecoder.decode(-8854422174819695555L))
                    ?.toIntOrNull()?.let { deviceInfo.orbAlm0 = it }

                hnCommand.getProperty(StringDecoder.decode(-8854422213474401219L))
                    ?.toIntOrNull()?.let { deviceInfo.orbEph = it }

                hnCommand.getProperty(StringDecoder.decode(-8854422247834139587L))
                    ?.toIntOrNull()?.let { deviceInfo.orbAlm = it }

                hnCommand.getProperty(StringDecoder.decode(-8854422282193877955L))
                    ?.toIntOrNull()?.let { deviceInfo.mgaSent = it }

                hnCommand.getProperty(StringDecoder.decode(-8854422320848583619L))
                    ?.toIntOrNull()?.let { deviceInfo.mgaNack = it }

                hnCommand.getProperty(StringDecoder.decode(-8854422359503289283L))
                    ?.toIntOrNull()?.let { deviceInfo.mgaNackTime = it }

                hnCommand.getProperty(StringDecoder.decode(-8854422419632831427L))
                    ?.toLongOrNull()?.let { deviceInfo.mgaFeedMs = it }

                // gnssMode also reports availability to SpoofDetector, which receives true only
                // for mode 1.
                hnCommand.getProperty(StringDecoder.decode(-8854422471172438979L))
                    ?.toIntOrNull()?.let {
                        deviceInfo.gnssMode = it
                        SpoofDetector.onAvailability(it == 1)
                    }

                // Set after every fully parsed message. The identity branch reads it to decide
                // whether configuration can be applied.
                hasNetwork = true
                // A config probe whose deadline has not passed yet is consumed here
                // and only records the configuration.
                val probing = SystemClock.elapsedRealtime() < configProbeUntil
                // The deadline is cleared, so only the first config message inside the probe
                // window is treated as a probe.
                if (probing)
                    configProbeUntil = 0L

                // There are three outcomes. A probe only records the config. While unlinked,
                // applyConfig runs only once serial, firmware and MGA date are all known. While
                // linked, the config is recorded, the listener is notified and DeviceConfigChanged
                // is posted.
                if (probing) StartupTimeline.recordConfig(deviceInfo, ServiceHelper.getInternetStateName())
                else if (!serverLinked) {
                    val info = deviceInfo
                    if (info.serialNumber != null && info.fwVersion != null && info.mgaDate != null)
                        applyConfig()
                } else {
                    StartupTimeline.recordConfig(deviceInfo, ServiceHelper.getInternetStateName())
                    listener?.moduleLoaded(deviceInfo)
                    hnMessage.info(StringDecoder.decode(-8854422514122111939L))
                    postEvent(DeviceConfigChanged(deviceInfo))
                }
            } catch (e: Exception) {
                Logger.instance.exception(e, StringDecoder.decode(-8854422720280542147L))
            }
        }

        // Hardware identity: the first byte selects a field and the remaining bytes are its UTF-8
        // text. A one-byte payload uses a decoded default text instead. Selectors other than 0, 1
        // and 2 are only logged.
        132 -> {
            if (transferring || data.isEmpty()) return
            val assistt = data[0].toInt() and 0xFF
            val hwInfo = if (data.size > 1)
                String(data, 1, data.size - 1, Charsets.UTF_8)
            else StringDecoder.decode(-8854422866309430211L)
            val signature = Logger.instance
            val builder = StringBuilder()
            Utils.appendDecodedAndInt(-8854422870604397507L, builder, assistt)
            signature.info(TextHelper.appendDecodedAndText(-8854422977978579907L, builder, hwInfo))
            when (assistt) {
                0 -> {
                    deviceInfo.serialNumber = hwInfo
                }
                1 -> {
                    // The numeric version comes from the text with its surrounding markers
                    // removed, and any unparsable result becomes 0.
                    deviceInfo.fwVersion = Version(
                        hwInfo,
                        hwInfo.removeSurrounding(
                            StringDecoder.decode(-8854423012338318275L),
                            StringDecoder.decode(-8854423020928252867L)
                        ).toIntOrNull() ?: 0,
                        StringDecoder.decode(-8854423025223220163L),
                        emptyList()
                    )
                }
                2 -> {
                    deviceInfo.mgaDate = hwInfo
                    signature.info(StringDecoder.decode(-8854423029518187459L) + deviceInfo.mgaDate)
                }
            }
            // retryAllowed is only ever set here. It is cleared only on a falling link edge in the
            // link state branch.
            if (deviceInfo.serialNumber != null && deviceInfo.fwVersion != null
                && deviceInfo.mgaDate != null)
                retryAllowed = true
            // This branch and the properties branch each check the other's condition, so whichever
            // message completes the pair of properties and identity triggers applyConfig.
            if (hasNetwork && retryAllowed && !serverLinked) {
                applyConfig()
            }
        }

        // Acknowledgement: the id is always logged. Only during a transfer, and only for ids 20
        // and 22, is a success result with error 0 submitted to responses.
        133 -> {
            if (data.isEmpty()) return
            val responseCommandId = data[0].toInt() and 0xFF
            Logger.instance.debug(
                StringDecoder.decode(-8854423300101127107L) +
                    String.format(StringDecoder.decode(-8854423407475309507L), responseCommandId)
            )
            if (transferring && listOf(20, 22).contains(responseCommandId))
                responses.submit(DisplayOptions(true, responseCommandId, 0))
        }

        // Command error: it needs at least 2 bytes, the command id and the error code. The checks
        // run in order: transfer responses, then command 1 with code 4, then retry counting for 18
        // and 19.
        134 -> {
            if (data.size < 2) return
            val failedCommandId = data[0].toInt() and 0xFF
            val errorCode = data[1].toInt() and 0xFF
            val log = Logger.instance
            val builder = StringBuilder()
            val commandText = String.format(
                Utils.appendDecodedThenDecode(-8854423480489753539L, builder, -8854423592158903235L),
                failedCommandId
            )
            Utils.checkAndAppend(-8854423613633739715L, commandText, builder, commandText)
            val codeText = String.format(
                Utils.appendDecodedThenDecode(-8854423665173347267L, builder, -8854423703828052931L),
                errorCode
            )
            log.error(builder.append(codeText).toString())
            // During a transfer, failures of ids 20, 21 or 22 are submitted as failed results with
            // their error code, and none of the later checks run.
            if (transferring && listOf(20, 21, 22).contains(failedCommandId)) {
                responses.submit(DisplayOptions(false, failedCommandId, errorCode))
                return
            }
            // Command 1 failing with code 4 only clears reconnectPending, then stops.
            if (failedCommandId == 1 && errorCode == 4) {
                log.warn(StringDecoder.decode(-8854423776842496963L))
                reconnectPending = false
                return
            }
            // This reads as (id is neither 18 nor 19) or serverLinked. So only failures of 18 or
            // 19 while unlinked are counted: id 18 when unlinked increments attempt, and id 18
            // when linked returns.
            if (failedCommandId != 18 && failedCommandId != 19 || serverLinked) return
            // attempt is reset to 0 on a rising link edge. Here it is only logged as
            // attempt/maxAttempts and is not compared against the limit.
            attempt++
            val builder1 = StringBuilder()
            val retryCodeText = String.format(
                Utils.appendDecodedThenDecode(-8854424043130469315L, builder1, -8854424197749291971L),
                errorCode
            )
            Utils.checkAndAppend(-8854424219224128451L, retryCodeText, builder1, retryCodeText)
            log.warn(
                Utils.appendIntCharToString(
                    builder1.append(StringDecoder.decode(-8854424270763736003L)).append(attempt).append('/'),
                    maxAttempts, ')'
                )
            )
        }

        // Free text, logged at debug level with no length check, so an empty payload logs an empty
        // string.
        135 -> {
            val jdContent = String(data, Charsets.UTF_8)
            val rcTitle = Logger.instance
            rcTitle.debug(StringDecoder.decode(-8854424335188245443L) + jdContent)
        }

        136 -> {
            // Trace header, handled even during a transfer. Its own length check applies.
            onTraceheader(this, data)
        }

        else -> {}
    }
}
