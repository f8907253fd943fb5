package app.sync

import android.os.SystemClock
import app.buffer.CarSensorHub
import app.device.AssistData
import app.device.model.BluetoothCommand
import app.device.model.CommandType2
import app.log.Logger
import app.settings.DelayTask
import app.tracking.LocationTracker
import app.usb.AssistTrace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Sends the cached assist parts of one fix window. Without a fresh 3D fix
// every part goes out at once; with one, ephemeris is skipped and the other
// parts are deferred until the fix is lost or the car stands still.
object AssistFeeder {

    /** @param window waits for the send window; false = timed out */
    suspend fun feed(
        assist: AssistData,
        source: String,
        assistTrace: AssistTrace,
        assistSent: ArrayList<String>,
        window: suspend () -> Boolean,
        sendCommand: (BluetoothCommand) -> Any?,
        scope: CoroutineScope?,
        isActive: () -> Boolean,
        onTimeSync: () -> Unit,
    ) {
        // When all three parts are null this returns before waiting on the window, so nothing is
        // traced or logged.
        if (assist.ephemeris == null && assist.offline == null && assist.almanac == null) return // nothing cached
        // The wait for the window is measured on the monotonic clock.
        val waitStart = SystemClock.elapsedRealtime()
        // A timeout does not stop the send; the result only changes the trace and log wording.
        val reachedBelow = window()
        assistTrace.emit(
            "gate",
            "wait" to (SystemClock.elapsedRealtime() - waitStart),
            "out" to if (reachedBelow) "reached" else "timeout",
        )
        Logger.instance.e("AssistFeeder: window ${if (reachedBelow) "reached" else "timed out"} — sending $source assist")

        // Fixed send order eph → off → alm.
        val pendingParts = listOfNotNull(
            assist.ephemeris?.let { AssistPart("eph", it, CommandType2.MGA_ONLINE_REQUEST, CommandType2.MGA_ONLINE_DONE) },
            assist.offline?.let { AssistPart("off", it, CommandType2.MGA_OFFLINE_REQUEST, CommandType2.MGA_OFFLINE_DONE) },
            assist.almanac?.let { AssistPart("alm", it, CommandType2.ALMANAC_REQUEST, CommandType2.ALMANAC_DONE) },
        )
        // Snapshot once so a single fix state applies to every part of the window.
        val atFixUsable = isFixFresh()
        // Ephemeris held here under a fresh fix is only traced and logged, never sent later,
        // unlike the deferred parts.
        val assistHeldForFix = mutableListOf<String>()
        val assistDeferred = mutableListOf<AssistPart>()
        for (part in pendingParts) {
            when {
                // With no fresh fix every part is recorded in assistSent and sent at once, in eph
                // → off → alm order.
                !atFixUsable -> {
                    assistSent.add(part.code)
                    sendPart(sendCommand, assistTrace, part)
                }
                part.code == "eph" -> assistHeldForFix.add(part.code)
                else -> assistDeferred.add(part)
            }
        }
        if (assistHeldForFix.isNotEmpty() || assistDeferred.isNotEmpty()) {
            assistTrace.emit(
                "hold",
                "skip" to assistHeldForFix.ifEmpty { listOf("-") }.joinToString("+"),
                "defer" to assistDeferred.map { it.code }.ifEmpty { listOf("-") }.joinToString("+"),
                "why" to "fix",
            )
        }
        // assistSent is appended to, not cleared, so earlier entries show here too; "sub" is left
        // out. Sending eph and off gives "parts=eph+off", and nothing gives "parts=-".
        val assistParts = assistSent.filter { it != "sub" }.joinToString("+").ifEmpty { "-" }
        val assistSkippedTag = if (assistHeldForFix.isEmpty()) {
            ""
        } else {
            " skip=" + assistHeldForFix.joinToString("+") + "(fix)"
        }
        val assistDeferredTag = if (assistDeferred.isEmpty()) {
            ""
        } else {
            " defer=" + assistDeferred.joinToString("+") { it.code } + "(fix)"
        }
        // This is logged before any deferred send, so deferred parts never appear in parts=.
        LocationTracker.instance.logMessage(
            "SYNC",
            "assist src=$source parts=$assistParts" +
                assistSkippedTag +
                assistDeferredTag,
        )
        // Deferred parts go out once the fix is lost or the car stands still.
        // Without a scope nothing could release them later, so they go out now.
        if (assistDeferred.isEmpty()) return
        if (scope == null) {
            for (part in assistDeferred) {
                // Only this path records deferred parts in assistSent; the launched path does not.
                assistSent.add(part.code)
                sendPart(sendCommand, assistTrace, part)
            }
            return
        }
        scope.launch {
            // Polls every 2 s; a lost link drops the deferred parts.
            val detourStart = SystemClock.elapsedRealtime()
            while (true) {
                // The coroutine's own cancellation and the caller's link check both end the wait;
                // the release is traced with no names.
                if (!this.isActive || !isActive()) {
                    assistTrace.release(emptyList(), SystemClock.elapsedRealtime() - detourStart)
                    Logger.instance.e("AssistFeeder: link gone, deferred ${assistDeferred.map { it.code }} dropped")
                    return@launch
                }
                val fixUsable = isFixFresh()
                // Standing still: the car sensor speed when it is fresh,
                // else the last fix.
                val now = SystemClock.elapsedRealtime()
                // A speed below 0.3 counts as standing still, so 0.2 releases the parts and 0.5
                // keeps waiting.
                val parking = if (CarSensorHub.isDataFresh()) {
                    CarSensorHub.speed < 0.3f
                } else {
                    // The fallback needs a fix no older than 3 s and vAccuracy below 0.3.
                    now - fixTime <= 3000L && vAccuracy < 0.3f
                }
                // The first check runs immediately; the 2 s delay only follows a check that does
                // not release.
                if (!fixUsable || parking) break
                delay(2000L)
            }
            val dueNames = assistDeferred.map { it.code }
            for (part in assistDeferred) sendPart(sendCommand, assistTrace, part)
            assistTrace.release(dueNames, SystemClock.elapsedRealtime() - detourStart)
            LocationTracker.instance.logMessage(
                "SYNC",
                "assist deferred sent: ${dueNames.joinToString("+")}",
            )
            // onTimeSync runs about 5 s after the deferred send, and only if the link is still up.
            delay(5000L)
            if (!isActive()) return@launch
            onTimeSync()
        }
    }

    private fun sendPart(
        sendCommand: (BluetoothCommand) -> Any?,
        assistTrace: AssistTrace,
        part: AssistPart,
    ) {
        // Each part's ack callback reports that part to assistTrace.
        sendCommand(BluetoothCommand(
            part.data,
            part.begin,
            part.end,
            false,
            DelayTask(1, assistTrace, part),
        ))
    }
}
