/*
 * Projects a point 200 m from the target along the bearing, sends both coordinates to the active
 * route's server, and reads one number out of the nested JSON reply. The geometry runs first. The
 * URL is then built from MainService's route config and sent through the client RouteTracker
 * selects for that request. A thrown request, a non-success code, a blank body, a status mismatch
 * or any missing array, object or field ends in null.
 */
package app.tracking

import app.strings.StringDecoder
import app.log.Logger
import java.util.Locale
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import okhttp3.Response
import org.velneno.hwgps.service.MainService
import org.json.JSONObject

/**
 * Queries the configured server with [target] and the point 200 m ahead of it on [bearingDeg],
 * then reads a non-negative number from the response.
 * Returns that number, or null when the request fails or the number is missing.
 */
class AheadPointQuery(
    private val target : GpsPoint,
    private val bearingDeg: Int,
) {
    suspend operator fun invoke(): Float? {
        val lon = target.lon
        val lat = target.lat
        // Angular distance of 200 m on a sphere of radius 6,371 km
        val dOverR = 3.1392246115209545e-05

        val bearingRad = Math.toRadians(bearingDeg.toDouble())
        val latRad = Math.toRadians(lat)

        // Spherical destination-point formula; latitude is computed first because the longitude
        // term needs destLatRad.
        val destLatRad = asin(
            sin(latRad) * cos(dOverR) + cos(latRad) * sin(dOverR) * cos(bearingRad)
        )
        val destLonRad = Math.toRadians(lon) + atan2(
            sin(bearingRad) * sin(dOverR) * cos(latRad),
            cos(dOverR) - sin(latRad) * sin(destLatRad)
        )
        val destLat = Math.toDegrees(destLatRad)
        val destLon = Math.toDegrees(destLonRad)

        val route = MainService.getActiveRouteConfig()
        // Locale.US keeps a dot as decimal separator on any device locale; each point is passed
        // longitude before latitude, start then destination.
        val coords = String.format(Locale.US, StringDecoder.decode(-8854507623194049475L), lon, lat, destLon, destLat)
        val path = "${route.baseUrl}${route.queryPrefix}$coords" + StringDecoder.decode(-8854507760633002947L)
        val request = RouteTracker.buildRequest(path, StringDecoder.decode(-8854507876597119939L))

        // execute() is a blocking call, so the coroutine's thread is held until the server answers
        // or the client gives up; any exception is logged and turned into null.
        val resp: Response = try {
            RouteTracker.selectClient(request).newCall(request).execute()
        } catch (e: Exception) {
            Logger.instance.h(StringDecoder.decode(-8854507902366923715L) + e)
            return null
        }
        // The response is closed on every path before parsing, including after the body has been
        // read once as a string.
        if (!resp.isSuccessful) {
            resp.close()
            return null
        }
        val body = resp.body?.string()
        resp.close()
        if (body.isNullOrBlank()) return null
        val json = JSONObject(body)
        if (json.optString(StringDecoder.decode(-8854508112820321219L)) != StringDecoder.decode(-8854508134295157699L)) return null
        val outerArray = json.optJSONArray(StringDecoder.decode(-8854508147180059587L))
        if (outerArray == null || outerArray.length() == 0) return null
        // Only the first element at each nesting level is used; a missing or empty array at any
        // level yields null.
        val middleArray = outerArray.getJSONObject(0).optJSONArray(StringDecoder.decode(-8854508177244830659L))
        if (middleArray == null || middleArray.length() == 0) return null
        val innerArray = middleArray.getJSONObject(0).optJSONArray(StringDecoder.decode(-8854508198719667139L))
        if (innerArray == null || innerArray.length() == 0) return null
        val entry = innerArray.getJSONObject(0).optJSONObject(StringDecoder.decode(-8854508224489470915L)) ?: return null
        // A missing field defaults to -1.0, which the negative check maps to null, while a
        // reported 0 comes back as 0f.
        val value = entry.optDouble(StringDecoder.decode(-8854508263144176579L), -1.0)
        return if (value < 0.0) null else value.toFloat()
    }
}
