package org.velneno.hwgps.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.tracking.FindMeLauncher
import app.tracking.LocationTracker
import app.tracking.SpoofDetector

/**
 * The fusion app's answer to a find-me request: ends the pending request and, when the answer
 * carries a position ("lat", "lon", optional "bearing"), moves the dead-reckoning anchor there.
 */
class FusionFindMeReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val code = intent.getIntExtra("hwgps_findme_request", -1)
        FindMeLauncher.cancelRequest(code)
        if (!intent.hasExtra("lat") || !intent.hasExtra("lon")) {
            SpoofDetector.logMessage("map:reply_empty")
            return
        }
        val lat = intent.getDoubleExtra("lat", 0.0)
        val lon = intent.getDoubleExtra("lon", 0.0)
        val bearing = intent.getDoubleExtra("bearing", LocationTracker.headYaw).toFloat()
        SpoofDetector.logMessage("map:reply")
        LocationTracker.forwardUpdate(LocationTracker, lat, lon, bearing, "find_me")
    }
}
