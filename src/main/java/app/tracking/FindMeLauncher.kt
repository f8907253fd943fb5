/*
 * Starts a find-me request for the car unit. It needs calibrated inertial navigation and an
 * installed package from FusionWaker.fusionPackages; without that package it opens FindMeActivity
 * instead. Otherwise it switches LocationTracker into spoof mode and restarts its sampling. It
 * then broadcasts the base position to that package, with a PendingIntent for the reply. The open
 * request is kept in pendingRequest, and a main-thread timeout is posted under a shared token. A
 * failed broadcast rolls back the request and tracker state, then falls back to the activity.
 */
package app.tracking

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import app.buffer.BufferHolder
import app.log.Logger
import app.strings.StringDecoder
import kotlinx.coroutines.launch
import org.velneno.hwgps.FindMeActivity
import org.velneno.hwgps.service.FusionFindMeReplyReceiver

object FindMeLauncher {
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Tag for postAtTime, so removeCallbacksAndMessages removes only the timeouts posted here and
     * leaves other main-looper work alone.
     */
    private val handlerToken = Any()
    /**
     * Seeded from the low 16 bits of the clock, so codes start between 0 and 65535 and rise by one
     * per request. Distinct codes keep FLAG_UPDATE_CURRENT from overwriting an earlier reply
     * PendingIntent.
     */
    private var requestCode: Int = (System.currentTimeMillis() and 0xffffL).toInt()
    @JvmField var pendingRequest: BufferHolder? = null

    @JvmStatic
    fun cancelRequest(code: Int) {
        // pendingRequest is cleared only when its stored code matches, so an older code leaves a
        // newer request in place. The timeout is removed either way.
        if (pendingRequest?.count == code) pendingRequest = null
        handler.removeCallbacksAndMessages(handlerToken)
    }

    fun sendFindMe(ctx: Context) {
        val appCtx = ctx.applicationContext
        if (!LocationTracker.calibrated) {
            Toast.makeText(appCtx, "Инерциальная навигация не активна", Toast.LENGTH_SHORT).show()
            return
        }
        // Null when this is not a local head unit or no listed package is installed.
        val targetPackage = findWindowPackage(appCtx!!)
        if (targetPackage == null) {
            openFindMeActivity(appCtx)
            return
        }
        // The block yields (ok, offset); an uncalibrated tracker returns false, which ends
        // sendFindMe below.
        val (ok, offset) = with(LocationTracker) {
            if (!calibrated) {
                SpoofDetector.logMessage(StringDecoder.decode(-8854848695136959427L))
                showToastOnMain(Toast.LENGTH_SHORT, StringDecoder.decode(-8854848776741338051L))
                return@with false to null
            }

            if (isSpoofMode) SpoofDetector.logMessage(StringDecoder.decode(-8854848922770226115L))
            // A tracker outside NORMAL is reset before spoof mode starts from zero offsets.
            if (mode != FixPhase.NORMAL) resetState()
            saveJob?.cancel()
            isSpoofMode = true
            lastStatusText = StringDecoder.decode(-8854848974309833667L)
            lastFixTimestampMs = null
            offsetX = 0.0
            offsetY = 0.0
            sampleJob?.cancel()
            // Emptied under the queue's monitor before the new sampler is launched, so the new job
            // starts with no old samples.
            synchronized(sampleQueue) { sampleQueue.clear() }
            sampleJob = coroutineScope.launch { SpeedSampler().run(this) }
            SpoofDetector.logMessage(StringDecoder.decode(-8854849081684016067L))
            writeLog(StringDecoder.decode(-8854849120338721731L), StringDecoder.decode(-8854849150403492803L))
            logEvent(StringDecoder.decode(-8854849253482707907L))

            // Without startResult there is no offset, and the broadcast goes out with no
            // coordinates at all.
            val offset: Offset? = if (startResult) {
                Offset(baseLat, baseLon, currentBearing)
            } else {
                null
            }
            true to offset
        }
        if (!ok) return

        // Post-increment: if the counter is 4200, this request uses 4200 and the next one gets
        // 4201.
        val requestCode = requestCode++
        val targetLat = offset?.north
        val targetLon = offset?.east
        val bearingDeg = offset?.accuracy
        val fixTime = System.currentTimeMillis()
        val reply = PendingIntent.getBroadcast(
            appCtx,
            requestCode,
            Intent(appCtx, FusionFindMeReplyReceiver::class.java)
                .putExtra("hwgps_findme_request", requestCode),
            PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }
        )
        val intent = Intent("ru.hwgps.fusion.action.FIND_ME")
            .setPackage(targetPackage)
        // Coordinates are added only as a full pair, and bearing is sent only alongside them.
        if (targetLat != null && targetLon != null) {
            intent
                .putExtra("lat", targetLat)
                .putExtra("lon", targetLon)
                .putExtra("fix_time", fixTime)
            if (bearingDeg != null) intent.putExtra("bearing", bearingDeg.toDouble())
        }
        intent.putExtra("reply", reply)
        // Stored before sending, so the reply receiver and the timeout can match it by code.
        pendingRequest = BufferHolder(intent, requestCode)
        handler.removeCallbacksAndMessages(handlerToken)
        // The timeout is measured on the uptime clock, 15 × 60000 = 900000 ms ahead; deep sleep
        // does not count toward it.
        handler.postAtTime(
            MenuClickListener(requestCode),
            handlerToken,
            SystemClock.uptimeMillis() + 15 * 60_000L
        )
        try {
            // A flagged copy is sent, so the target is reached even in a stopped state, while
            // pendingRequest keeps the unflagged intent.
            appCtx.sendBroadcast(
                Intent(intent).addFlags(Intent.FLAG_RECEIVER_FOREGROUND or Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            )
        } catch (e: Exception) {
            Logger.warn(e, "FusionFindMe: broadcast не ушёл")
            SpoofDetector.logMessage("map:send_failed")
            // Undoes the request, its timeout and the tracker's spoof state before showing the
            // activity fallback.
            cancelRequest(requestCode)
            LocationTracker.reset()
            openFindMeActivity(appCtx)
        }
    }

    fun openFindMeActivity(context: Context) {
        context.startActivity(
            Intent(context, FindMeActivity::class.java)
                .setAction("org.velneno.hwgps.action.FIND_ME_COORDS")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun findWindowPackage(ctx: Context): String? {
        // getPackageInfo throws for a missing package, so the first installed name in list order
        // wins.
        if (!OsrmSettings.isLocalHu(ctx)) return null
        val pm = ctx.packageManager
        return FusionWaker.fusionPackages.firstOrNull { packageName ->
            try {
                pm.getPackageInfo(packageName, 0)
                true
            } catch (e: Exception) {
                false
            }
        }
    }

}
