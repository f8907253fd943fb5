/*
 * Runs one of four diagnostics operations from SummaryFragment, chosen by an action code fixed at
 * construction. Code 0 stops manual diagnostic logging or starts it. When it stops, it writes a
 * trailer to the secondary log, discards that file and reports the elapsed seconds to the logger,
 * the tracker log, the listener and a monitor coroutine. Code 1 toggles a test, code 2 flips a
 * stored boolean that picks the GNSS command sent to the device, and code 3 resets the tracking
 * state held in LocationTracker. Each branch does nothing while the fragment is detached, and
 * codes outside 0–3 are ignored.
 */
package app.settings

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.setup.DeviceHelper
import app.device.DiagLogs
import app.device.DiagnosticsControl
import app.device.DiagnosticsManager
import app.device.DrStartAction
import app.device.model.CommandType
import app.log.Logger
import app.strings.StringDecoder
import app.tracking.FixPhase
import app.tracking.LocationTracker
import app.tracking.RouteTracker
import app.tracking.SpoofDetector
import app.tracking.StartupTask
import app.tracking.State
import kotlinx.coroutines.launch
import java.io.File

/**
 * Each call to invoke runs the branch for the stored action, so one instance can be invoked
 * repeatedly. The fragment reference is held until the instance is dropped.
 */
class DiagnosticsActionTask(
    private val action: Int,
    private val fragment: SummaryFragment
) : Function0<Unit> {
    override fun invoke() {
        when (action) {
            0 -> {
                val activity = fragment.activity
                if (activity != null) {
                    // The flag is read without the lock first, to skip locking when logging is
                    // off. It is read again inside because another thread may stop logging between
                    // the two reads. return@synchronized leaves only the locked block, so the
                    // bumpSequence at the end of the branch still runs.
                    if (LocationTracker.isLogging) {
                        synchronized(LocationTracker) {
                            if (!LocationTracker.isLogging) return@synchronized

                            LocationTracker.isLogging = false
                            // On this stopping path bumpSequence runs twice: here and after the
                            // if/else. The starting path bumps once.
                            DiagnosticsManager.bumpSequence()
                            val currentTime = System.currentTimeMillis()
                            val startTime = LocationTracker.loggingStartTime
                            // Integer division truncates to whole seconds, for example 12 500 ms
                            // becomes 12.
                            val duration = (currentTime - startTime) / 1000

                            // If the writer is already null, the safe calls skip the write and
                            // close. The finally block clears the writer and file again, so both
                            // references end up null even when the write throws. On success that
                            // cleanup runs a second time with both already null.
                            try {
                                val header = StringDecoder.a(-8854826704904403907L) + System.currentTimeMillis() + "\n"
                                val durationLine = StringDecoder.a(-8854826756444011459L) + duration + "\n"
                                // The trailer has three lines: a decoded prefix with the current
                                // time, a prefix with the duration, and a prefix followed by
                                // "Manual_Diagnostics".
                                val logContent = header + durationLine +
                                    StringDecoder.a(-8854826825163488195L) + "Manual_Diagnostics\n"
                                LocationTracker.logWriter2?.write(logContent)
                                LocationTracker.logWriter2?.close()
                                LocationTracker.logWriter2 = null
                                DiagLogs.removeFile(LocationTracker.logFile2)
                                LocationTracker.logFile2 = null
                            } catch (e: Exception) {
                                // Only the error is logged here. The cleanup still happens in
                                // finally, and the duration reports below still run.
                                Logger.error(e, StringDecoder.a(-8854826889587997635L))
                            } finally {
                                try {
                                    // A failing close is swallowed so that the references are
                                    // still cleared.
                                    LocationTracker.logWriter2?.close()
                                } catch (e: Exception) {
                                }
                                LocationTracker.logWriter2 = null
                                DiagLogs.removeFile(LocationTracker.logFile2)
                                LocationTracker.logFile2 = null
                            }

                            // The same duration goes out three ways: the app logger, the tracker's
                            // tagged log and the optional monitor listener.
                            val msg1 = StringDecoder.a(-8854827104336362435L)
                            val msg1Suffix = StringDecoder.a(-8854827319084727235L)
                            val finalMsg1 = "${msg1}${duration}${msg1Suffix}Manual_Diagnostics"
                            Logger.info(finalMsg1)

                            val tag2 = StringDecoder.a(-8854827370624334787L)
                            val msg2Prefix = StringDecoder.a(-8854827404984073155L)
                            val msg2Suffix = StringDecoder.a(-8854827447933746115L)
                            val msg2End = StringDecoder.a(-8854827460818648003L)
                            val finalMsg2 = "${msg2Prefix}Manual_Diagnostics${msg2Suffix}${duration}${msg2End}"
                            LocationTracker.writeLog(tag2, finalMsg2)

                            // The listener is copied to a local once, so the null check and the
                            // call see the same value.
                            val monitorListener = LocationTracker.monitorListener
                            if (monitorListener != null) {
                                val msg3Prefix = StringDecoder.a(-8854827473703549891L)
                                val msg3Suffix = StringDecoder.a(-8854827585372699587L)
                                monitorListener.invoke("${msg3Prefix}${duration}${msg3Suffix}")
                            }

                            // The monitor task is only launched, not awaited, so the lock is
                            // released before it runs.
                            val monitorAction = StartupTask(2)
                            LocationTracker.monitorScope.launch(block = monitorAction)
                        }
                    } else {
                        // Logging is started through DiagnosticsControl with a DrStartAction built
                        // for this activity.
                        DiagnosticsControl.start(activity, DrStartAction(activity, 1))
                    }
                    // This runs after both the start and the stop paths, as long as an activity is
                    // attached.
                    DiagnosticsManager.bumpSequence()
                }
            }
            1 -> {
                val activity = fragment.activity
                if (activity != null) {
                    DiagnosticsControl.toggleTest(activity)
                }
            }
            2 -> {
                val context = fragment.context
                if (context != null) {
                    // A missing preference reads as false, so the first toggle turns the state on.
                    val key = StringDecoder.a(-8855003262420007875L)
                    val currentState = DeviceHelper.getPrefBoolean(context, key, false)
                    val newState = !currentState

                    // The wire payload is one byte, the enum ordinal. true gives
                    // UBX_CC_GNSS_ANTISPOOF and false gives UBX_CC_GNSS_ALL. Reordering
                    // CommandType therefore changes the byte sent to the device.
                    val cmdType = if (newState) CommandType.UBX_CC_GNSS_ANTISPOOF else CommandType.UBX_CC_GNSS_ALL
                    val payload = byteArrayOf(cmdType.ordinal.toByte())

                    // The send runs on the fragment's lifecycle scope and ends with it. The
                    // preference writes, status update and toast below do not wait for the send.
                    val action = SendCommandLambda(fragment, payload)
                    fragment.lifecycleScope.launch(block = action)

                    DeviceHelper.putPrefBoolean(context, StringDecoder.a(-8855003339729419203L), newState)

                    // The scanner context is read before markCheck. When it is null, only the
                    // scanner-side preference is skipped, and the status store is updated anyway.
                    val scanner = SpoofDetector.appContext
                    SpoofDetector.markCheck()
                    // Records the new state with the current time and true, leaving the remaining
                    // fields null.
                    SpoofDetector.statusStore.update(newState, System.currentTimeMillis(), true, null, null, null, null, null)
                    if (scanner != null) {
                        val scannerKey = StringDecoder.a(-8854730416032594883L)
                        DeviceHelper.putPrefBoolean(scanner, scannerKey, newState)
                    }

                    val stateTag = StringDecoder.a(-8854730501931940803L)
                    // One of two event values is logged, depending on the new state.
                    val stateValue = StringDecoder.a(if (newState) -8854730686615534531L else -8854730729565207491L)
                    Logger.logEvent(stateTag, stateValue)

                    val toastMsg = StringDecoder.a(if (newState) -8855003417038830531L else -8855003563067718595L)
                    Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show()
                }
            }
            3 -> {
                val context = fragment.context
                if (context != null) {
                    // The reset runs only after calibration; otherwise a toast is shown.
                    // updateViews2 runs in both cases.
                    if (!LocationTracker.isCalibrated) {
                        val msg = StringDecoder.a(-8855003704801639363L)
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    } else {
                        LocationTracker.trackPoints.clear()
                        LocationTracker.startLatitude = 0.0
                        LocationTracker.startLongitude = 0.0
                        LocationTracker.startAccuracy = 0.0f
                        LocationTracker.statusLabel = StringDecoder.a(-8854785516168035267L)
                        LocationTracker.startTime = 0L
                        LocationTracker.lastLatitude = 0.0
                        LocationTracker.lastLongitude = 0.0
                        LocationTracker.lastAccuracy = 0.0f
                        LocationTracker.prevLatitude = 0.0
                        LocationTracker.prevLongitude = 0.0
                        LocationTracker.prevAccuracy = 0.0f
                        // Order matters: the last value is folded into the base before it is
                        // zeroed. For example, base 10 and last 3 become base 13 and last 0.
                        // Swapping the lines would add 0. The latitude/altitude pair below follows
                        // the same pattern.
                        LocationTracker.baseValue += LocationTracker.lastValue
                        LocationTracker.baseLatitude += LocationTracker.baseAltitude
                        LocationTracker.lastValue = 0.0
                        LocationTracker.baseAltitude = 0.0
                        // The threshold goes back to 25.0, not to zero.
                        LocationTracker.thresholdValue = 25.0
                        LocationTracker.isSettled = false
                        // The timestamp is read once, so lastTracked and lastEventTimestamp hold
                        // the same instant.
                        LocationTracker.lastEventTimestamp = System.currentTimeMillis()
                        LocationTracker.lastTracked = LocationTracker.lastEventTimestamp
                        LocationTracker.baseTimestamp = 0.0
                        LocationTracker.headYaw = 0.0
                        LocationTracker.anchorLatitude = 0.0
                        LocationTracker.anchorLongitude = 0.0
                        LocationTracker.anchorAccuracy = 0.0f
                        LocationTracker.cutoffDurationChannel = 0.0f
                        LocationTracker.trackingActive = false
                        LocationTracker.statusCode = 0
                        RouteTracker.clearRoute()
                        LocationTracker.resetCounters()
                        LocationTracker.phase = FixPhase.NORMAL
                        LocationTracker.lastStatus2.clear()
                        LocationTracker.stabilityScore = 0.0
                        LocationTracker.lastWarning = 0
                        LocationTracker.priorityLevel = State.DEFAULT
                        // Pending work is cancelled: the monitor job if one exists, the idle
                        // detector and lastMaxValue.
                        LocationTracker.monitorJob?.cancel(null)
                        LocationTracker.idleDetector.cancel()
                        LocationTracker.lastMaxValue.cancel()
                        LocationTracker.previousValueChannel = null
                        LocationTracker.startTimePrefKey = 0.0
                        LocationTracker.appContext2 = 0.0
                        LocationTracker.lastLevel2 = 0L
                        LocationTracker.channel = 0
                        LocationTracker.onProcessChanged = 0L

                        StringDecoder.a(-8854785537642871747L)
                        // Without this context the file deletion is skipped. Any failure to build
                        // or delete the file is ignored, and so is delete's return value.
                        val context2 = LocationTracker.steadyStateDetectedRate
                        if (context2 != null) {
                            try {
                                val file = File(context2.filesDir, StringDecoder.a(-8854785666491890627L))
                                file.delete()
                            } catch (ex: Throwable) {
                            }
                        }

                        val tag = StringDecoder.a(-8854785773866073027L)
                        val logMsg1 = StringDecoder.a(-8854785799635876803L)
                        // The reset is recorded twice, once as a tagged entry and once as an
                        // appended line, then passed to the listener if one is set.
                        LocationTracker.writeLog(tag, logMsg1)
                        val logMsg2 = StringDecoder.a(-8854785911305026499L)
                        LocationTracker.appendLog(logMsg2)
                        val monitorListener = LocationTracker.monitorListener
                        if (monitorListener != null) {
                            monitorListener.invoke(StringDecoder.a(-8854785992909405123L))
                        }

                        val debugMsg = StringDecoder.a(-8854786126053391299L)
                        Logger.debug(debugMsg)
                        val toastMsg = StringDecoder.a(-8855003627492228035L)
                        Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show()
                    }
                    // Views are refreshed whether or not the reset ran.
                    fragment.updateViews2()
                }
            }
            else -> {}
        }
    }
}
