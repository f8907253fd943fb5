package server

import app.strings.StringDecoder
import fi.iki.elonen.NanoHTTPD
import kotlin.math.cos
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for an OSRM server (the cloud routing server, or the one of HW Fusion on the phone or
 * head unit): `/match/v1/...` and `/nearest/v1/...` (and the standard server's `/api/v1/nav/`,
 * `/api/v1/nearest/`) over one short road it holds, snapping the
 * points it is sent to that road. Points farther than [maxOffsetM] from the road match nothing.
 *
 * The app builds its OSRM URLs and reads the answers through hidden strings (separators, parameter
 * names, JSON keys). With the hidden-string stand-in those are texts made from numbers, so this
 * server reads the coordinate pairs between such texts, and answers under the stand-in key texts
 * of each RouteTracker reader that parses the answer (see [MATCH_READERS], [NEAREST_READERS]).
 * Setting [failCode] makes /match answer HTTP 200 with that code instead of the ok code, the way
 * OSRM reports a request it could not serve, and /nearest find no road.
 */
class OsrmHandler(
    /** The road, as (latitude, longitude) vertices in order; by default about 630 m running east. */
    private val road: List<Pair<Double, Double>> = listOf(55.75 to 37.60, 55.75 to 37.61),
    private val roadName: String = "Stand-in road",
    private val maxOffsetM: Double = 50.0,
) {
    @Volatile var failCode: String? = null
    @Volatile var requests: Int = 0

    /** Answers /match and /nearest; null for any other path. */
    fun serve(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response? {
        val uri = session.uri
        // Local (HW Fusion) paths, and the standard server's /api/v1/nav|nearest/.
        val isMatch = uri.startsWith("/match/") || uri.startsWith("/api/v1/nav/")
        if (!isMatch && !uri.startsWith("/nearest/") && !uri.startsWith("/api/v1/nearest/")) return null
        requests++
        val points = coordinates(uri.substringAfterLast('/'))
        if (points.isEmpty()) return json(400, JSONObject().put("code", "InvalidQuery").put("message", "no coordinates"))
        return if (isMatch) match(points) else nearest(points.first())
    }

    private fun match(points: List<Pair<Double, Double>>): NanoHTTPD.Response {
        val answer = JSONObject()
        val fail = failCode
        val snaps = points.map { snap(it) }
        val matched = fail == null && snaps.all { it.offsetM <= maxOffsetM }
        val geometry = JSONArray()
        if (matched) for (s in snaps) geometry.put(JSONArray().put(s.lon).put(s.lat))
        val meanOffset = snaps.sumOf { it.offsetM } / snaps.size
        val confidence = (1.0 - meanOffset / maxOffsetM).coerceIn(0.0, 1.0)
        val length = snaps.zipWithNext { a, b -> metres(a.lat, a.lon, b.lat, b.lon) }.sum()
        for (r in MATCH_READERS) {
            answer.put(key(r.code), if (fail != null) fail else key(r.ok))
            val matchings = JSONArray()
            if (matched) {
                val best = JSONObject()
                    .put(key(r.geometry), JSONObject().put(key(r.coordinates), geometry))
                r.confidence?.let { best.put(key(it), confidence) }
                r.distance?.let { best.put(key(it), length) }
                matchings.put(best)
            }
            answer.put(key(r.matchings), matchings)
            if (r.tracepoints != null && matched) {
                val tracepoints = JSONArray()
                snaps.forEachIndexed { i, _ ->
                    val tp = JSONObject().put(key(r.name!!), roadName)
                    r.value?.let { tp.put(key(it), i) }
                    tracepoints.put(tp)
                }
                answer.put(key(r.tracepoints), tracepoints)
            }
        }
        return json(200, answer)
    }

    private fun nearest(point: Pair<Double, Double>): NanoHTTPD.Response {
        val s = snap(point)
        val answer = JSONObject()
        for (r in NEAREST_READERS) {
            r.code?.let { answer.put(key(it), key(r.ok!!)) }
            val waypoints = JSONArray()
            if (failCode == null && s.offsetM <= maxOffsetM) {
                waypoints.put(
                    JSONObject()
                        .put(key(r.location), JSONArray().put(s.lon).put(s.lat))
                        .put(key(r.distance), s.offsetM)
                        .put(key(r.name), roadName)
                )
            }
            answer.put(key(r.waypoints), waypoints)
        }
        return json(200, answer)
    }

    private class Snap(val lat: Double, val lon: Double, val offsetM: Double)

    /** The nearest point of the road, on a flat projection around the point. */
    private fun snap(p: Pair<Double, Double>): Snap {
        val (lat, lon) = p
        val mPerLon = 111_320.0 * cos(Math.toRadians(lat))
        var best: Snap? = null
        for ((a, b) in road.zipWithNext()) {
            val ax = (a.second - lon) * mPerLon
            val ay = (a.first - lat) * 111_320.0
            val bx = (b.second - lon) * mPerLon
            val by = (b.first - lat) * 111_320.0
            val dx = bx - ax
            val dy = by - ay
            val lenSq = dx * dx + dy * dy
            val t = if (lenSq == 0.0) 0.0 else (-(ax * dx + ay * dy) / lenSq).coerceIn(0.0, 1.0)
            val x = ax + t * dx
            val y = ay + t * dy
            val d = hypot(x, y)
            if (best == null || d < best.offsetM) best = Snap(lat + y / 111_320.0, lon + x / mPerLon, d)
        }
        return best!!
    }

    private fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double =
        hypot((lon2 - lon1) * 111_320.0 * cos(Math.toRadians(lat1)), (lat2 - lat1) * 111_320.0)

    private fun json(status: Int, body: JSONObject): NanoHTTPD.Response =
        NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.lookup(status), "application/json", body.toString()
        )

    /** Which hidden numbers one reader of a /match answer uses for each OSRM field. */
    private class MatchReader(
        val code: Long, val ok: Long, val matchings: Long, val geometry: Long, val coordinates: Long,
        val confidence: Long? = null, val distance: Long? = null,
        val tracepoints: Long? = null, val name: Long? = null, val value: Long? = null,
    )

    private class NearestReader(
        val code: Long?, val ok: Long?, val waypoints: Long, val location: Long, val distance: Long, val name: Long,
    )

    companion object {
        private fun key(id: Long): String = StringDecoder.decode(id)

        /** A stand-in text: the decoder's 8-4-4-4-12 digit groups. */
        private val STAND_IN = Regex("\\d{8}-\\d{4}-\\d{4}-\\d{4}-\\d{12}")
        private val PAIR = Regex("(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)")

        /** The (latitude, longitude) pairs of an OSRM coordinate list (longitude first). */
        fun coordinates(segment: String): List<Pair<Double, Double>> =
            PAIR.findAll(STAND_IN.replace(segment, " ")).map { m ->
                m.groupValues[2].toDouble() to m.groupValues[1].toDouble()
            }.toList()

        // RouteTracker.requestMatch, matchTrace and fetchRouteShape.
        private val MATCH_READERS = listOf(
            MatchReader(
                code = -8854501627419704259L, ok = -8854501648894540739L, matchings = -8854501992491924419L,
                geometry = -8854502280254733251L, coordinates = -8854502318909438915L,
                confidence = -8854502233010092995L, tracepoints = -8854501833578134467L,
                name = -8854501885117742019L, value = -8854501910887545795L,
            ),
            MatchReader(
                code = -8854510371973118915L, ok = -8854510393447955395L, matchings = -8854510586721483715L,
                geometry = -8854510926023900099L, coordinates = -8854510964678605763L,
                confidence = -8854510840124554179L, distance = -8854510887369194435L,
                tracepoints = -8854511020513180611L, name = -8854511072052788163L,
            ),
            MatchReader(
                code = -8854499707569322947L, ok = -8854499729044159427L, matchings = -8854499741929061315L,
                geometry = -8854499784878734275L, coordinates = -8854499823533439939L,
            ),
        )

        // RouteTracker.snapToRoad (the only nearest request whose coordinates are not formatted
        // through a hidden format string; nearestRoad/nearestRoads send none with the stand-in).
        private val NEAREST_READERS = listOf(
            NearestReader(
                code = null, ok = null, waypoints = -8854503341111655363L, location = -8854503384061328323L,
                distance = -8854503422716033987L, name = -8854503461370739651L,
            ),
        )
    }
}
