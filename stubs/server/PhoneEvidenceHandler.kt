package server

import fi.iki.elonen.NanoHTTPD
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for the HW Fusion phone companion's evidence endpoint
 * (`GET /hwgps/v1/phone-evidence[?cursor=ms]`): a snapshot of the phone's GPS, network and fused
 * fixes built from the positions given to [addFix]. The snapshot carries the newest fix of each
 * provider, the GPS fixes newer than the cursor as history, and the newest capture time as the
 * next cursor.
 */
class PhoneEvidenceHandler(private val clock: () -> Long = { System.currentTimeMillis() }) {
    class Fix(
        val provider: String, val lat: Double, val lon: Double, val accuracyM: Double,
        val capturedAtUnixMs: Long, val speedMps: Double?, val bearingDeg: Double?, val sourceHints: List<String>?,
    )

    private val fixes = ArrayList<Fix>()

    /** provider is "gps", "network" or "fused". */
    @Synchronized
    fun addFix(
        provider: String, lat: Double, lon: Double, accuracyM: Double, capturedAtUnixMs: Long = clock(),
        speedMps: Double? = null, bearingDeg: Double? = null, sourceHints: List<String>? = null,
    ) {
        fixes.add(Fix(provider, lat, lon, accuracyM, capturedAtUnixMs, speedMps, bearingDeg, sourceHints))
    }

    fun serve(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response? {
        if (session.uri != "/hwgps/v1/phone-evidence") return null
        val cursor = session.parameters["cursor"]?.firstOrNull()?.toLongOrNull() ?: 0L
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", snapshot(cursor).toString())
    }

    @Synchronized
    fun snapshot(cursor: Long): JSONObject {
        val now = clock()
        fun latest(provider: String) = fixes.filter { it.provider == provider }.maxByOrNull { it.capturedAtUnixMs }
        val gps = latest("gps")
        val newest = fixes.maxByOrNull { it.capturedAtUnixMs }
        val history = JSONArray()
        fixes.filter { it.provider == "gps" && it.capturedAtUnixMs > cursor && it !== gps }
            .sortedBy { it.capturedAtUnixMs }.forEach { history.put(fixJson(it, now)) }
        return JSONObject()
            .put("version", 1)
            .put("available", newest != null)
            .put("status", if (newest != null) "ok" else "no_fix")
            .apply { if (newest != null) put("capturedAtUnixMs", newest.capturedAtUnixMs).put("ageMs", now - newest.capturedAtUnixMs) }
            .put("phoneNowUnixMs", now)
            .put("gps", fixJson(gps, now))
            .put("network", fixJson(latest("network"), now))
            .put("fused", fixJson(latest("fused"), now))
            .put("gpsHistory", history)
            .put("device", JSONObject().put("model", "stand-in").put("sdk", 34).put("app", "stand-in"))
            .apply { newest?.let { put("cursor", it.capturedAtUnixMs) } }
    }

    private fun fixJson(fix: Fix?, now: Long): JSONObject {
        if (fix == null) return JSONObject().put("available", false)
        return JSONObject()
            .put("available", true)
            .put("lat", fix.lat)
            .put("lon", fix.lon)
            .put("horizontalAccuracyM", fix.accuracyM)
            .put("capturedAtUnixMs", fix.capturedAtUnixMs)
            .put("ageMs", now - fix.capturedAtUnixMs)
            .put("isMock", false)
            .put("hasSpeed", fix.speedMps != null)
            .apply { fix.speedMps?.let { put("speedMps", it) } }
            .put("hasBearing", fix.bearingDeg != null)
            .apply { fix.bearingDeg?.let { put("bearingDeg", it) } }
            .apply { fix.sourceHints?.let { put("sourceHints", JSONArray(it)) } }
    }
}
