/*
 * Map-matches GPS samples against a routing service over HTTP and keeps shared counters, error
 * fields and backoff state for that pipeline. processFix is the main entry: under a mutex it
 * tracks recent headings, resets the sample window on sharp turns or corners, fills a batch or
 * sliding window and applies backoff. When the window is ready it calls resolveFix, which runs
 * requestMatch on the IO dispatcher and, outside "standard" mode, falls back to snapToRoad on the
 * last sample. resolveFix then reports the outcome to DropDetector, NetworkStateTracker and
 * FusionGate. nearestRoad, nearestRoads, findRoadDirection and matchTrace are separate lookups
 * that share buildRequest and selectClient.
 */
package app.tracking

import app.strings.StringDecoder
import android.os.SystemClock
import app.log.Logger
import app.phone.NetworkStateTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.velneno.hwgps.service.MainService
import org.json.JSONObject
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Snaps GPS samples to roads through the configured routing service and keeps
 * the request, failure and backoff state of the matching pipeline.
 */
object RouteTracker {

    init {
        W2.a_2.a(-8854511823672064963L)
        W2.a_2.a(-8854511905276443587L)
        W2.a_2.a(-8854512068485200835L)
    }

    /**
     * Default client with 10 s connect, read and write timeouts and a StatsInterceptor;
     * selectClient returns it for every request that is not a V1 route.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(StatsInterceptor())
        .connectTimeout(10_000L, TimeUnit.MILLISECONDS)
        .readTimeout(10_000L, TimeUnit.MILLISECONDS)
        .writeTimeout(10_000L, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Built with newBuilder, so it keeps the StatsInterceptor and the other settings of client and
     * only shortens the three timeouts to 2 s.
     */
    val fastClient: OkHttpClient = client.newBuilder()
        .connectTimeout(2_000L, TimeUnit.MILLISECONDS)
        .readTimeout(2_000L, TimeUnit.MILLISECONDS)
        .writeTimeout(2_000L, TimeUnit.MILLISECONDS)
        .build()

    /**
     * resolveFix passes this text to GateBlackout when lastFailureAt moved forward during a call.
     */
    @Volatile var lastFailureReason: String = W2.a_2.a(-8854512274643631043L)

    /**
     * Window of samples that processFix fills and trims; each processFix call holds mutex while it
     * changes the window.
     */
    val samples: ArrayList<ExtendedSample> = ArrayList()
    /**
     * Held for the whole of processFix, including the network call in resolveFix, so overlapping
     * processFix calls run one after another.
     */
    val mutex = Mutex()
    /**
     * Bearings with their times, keeping only the last 3 s relative to the now passed to
     * processFix; used to detect corners.
     */
    val headingHistory: ArrayList<TimedValue> = ArrayList()
    /**
     * Starts with wentDown = true; resolveFix feeds it the failed and succeeded flags of each call
     * and acts on the Transition it returns.
     */
    val verboseLogger = DropDetector().apply { wentDown = true }

    /**
     * Upper bound for backoffLevel after a counted failure; reset sets it back to 4.
     */
    var maxBackoff: Int = 4
    /**
     * Copy of the minWindow from the latest processFix call, read through getMinWindow.
     */
    var requiredWindow: Int = 3

    // Bearings probed around a point when looking for the road direction.
    val probeBearings = intArrayOf(0, 90, 180, 270)

    /**
     * These three counters feed describeState; reset sets them to 0.
     */
    var requestCount: Int = 0
    var successCount: Int = 0
    var failureCount: Int = 0
    /**
     * Counts failed processFix requests in a row that are not state 5 or 8; a fix or a state 5 or
     * 8 outcome sets it back to 0.
     */
    var consecutiveFailures: Int = 0
    /**
     * Number of upcoming processFix calls that may be skipped; each later call lowers it by one
     * whether it sends or skips.
     */
    var backoffLevel: Int = 0
    /**
     * Wall-clock time of the last request processFix let through; backoff skips a call when it is
     * less than 2 s ago.
     */
    var lastRequestAt: Long = 0L
    /**
     * Wall-clock deadline from suppressCornerResets; processFix compares it with its now argument,
     * so now must be on the System.currentTimeMillis clock for the suppression to apply.
     */
    var cornerResetAfter: Long = 0L
    /**
     * Size of samples right after processFix added its latest sample.
     */
    var windowFill: Int = 0
    /**
     * In sliding-window mode, counts samples added since the last request; cleared when a request
     * is sent or the window is reset.
     */
    var segmentCounter: Int = 0
    /**
     * windowSize of the previous processFix call; a switch from a positive size to 0 trims the
     * window to its last sample.
     */
    var lastWindowSize: Int = 0
    /**
     * resolveFix zeroes this at the start and sets it to httpCode when the call counted a failed
     * request.
     */
    @Volatile var errorCode: Int = 0
    /**
     * Set by requestMatch from the error body's message field or from a non-OK status; cleared at
     * the start of resolveFix.
     */
    @Volatile var errorMessage: String? = null
    /**
     * resolveFix reads this and lastFailureAt before and after the request; whichever moved
     * forward decides the result passed to FusionGate.
     */
    @Volatile var lastSuccessAt: Long = 0L
    @Volatile var lastFailureAt: Long = 0L
    /**
     * Last MatchedFix built by snapToRoad or requestMatch; refineFix results are not stored here.
     */
    var lastFix: MatchedFix? = null
    /**
     * Anchor from setAnchor; after a turn or corner reset it is put back into the empty window if
     * it is less than 10 s old.
     */
    var lastPoint: ExtendedSample? = null
    var lastError: String? = null
    /**
     * Last non-blank road name from snapToRoad or requestMatch; a blank or missing name keeps the
     * previous value.
     */
    var roadName: String? = null
    /**
     * Largest integer read from the items array of the last successful match response; stays at 0
     * when all values are 0 or negative.
     */
    var maxSegmentValue: Int = 0
    /**
     * Mirrors pipelineState for request outcomes: 0 fix, 5 transport or HTTP failure, 6 non-OK
     * status, 7 no results.
     */
    var reportedStatus: Int = 0
    /**
     * 3 after a snapToRoad fix, otherwise the source argument of requestMatch, which resolveFix
     * passes as 1.
     */
    var fixSource: Int = 0
    /**
     * HTTP status of the last response, or -1 for a timeout, -2 for an unknown host and -3 for any
     * other IOException.
     */
    var httpCode: Int = 0
    /**
     * True when, in the last requestMatch, any sample's speed times radiusScale was above 15.
     */
    var speedAlert: Boolean = false
    /**
     * processFix also sets 1 while the window fills, 2 after a sharp-turn reset, 3 after a corner
     * reset and 4 when backoff skips a call.
     */
    var pipelineState: Int = 0
    /**
     * Set by the first reportError and cleared by each successful fix.
     */
    var errorReported: Boolean = false
    var onError: ((String) -> Unit)? = null
    /**
     * Rejected requests in a row; onRequestAccepted logs it and sets it back to 0.
     */
    var failureStreak: Int = 0
    /**
     * Running totals that are never reset; resolveFix compares them before and after a request to
     * learn whether it failed or succeeded.
     */
    var failedRequests: Long = 0L
    var succeededRequests: Long = 0L
    var onNetworkEvent: ((String) -> Unit)? = null

    fun getMaxSegmentCount(): Int = maxSegmentValue
    fun getBufferSize(): Int = windowFill
    fun getMinWindow(): Int = requiredWindow
    fun getStatusCode(): Int = reportedStatus
    fun getLastSavedState(): Int = fixSource
    fun getStatusState(): Int = pipelineState
    fun hasSpeedAlert(): Boolean = speedAlert

    /**
     * Joins requestCount, successCount and failureCount with labels.
     */
    fun describeState(): String =
        "${W2.a_2.a(-8854497654574955459L)}$requestCount${W2.a_2.a(-8854497697524628419L)}$successCount${W2.a_2.a(-8854497744769268675L)}$failureCount"

    /**
     * Called for every transport error and non-2xx response in snapToRoad and requestMatch, but
     * not for a missing body or a non-OK status.
     */
    fun onRequestRejected() {
        failedRequests++
        failureStreak++
        Logger.instance.debug(W2.a_2.a(-8854497787718941635L) + failureStreak)
    }

    /**
     * Called as soon as a 2xx response arrives, before the body is parsed, so a later parse or
     * status failure still counts as a success in resolveFix.
     */
    fun onRequestAccepted() {
        succeededRequests++
        if (failureStreak > 0) {
            Logger.instance.debug(W2.a_2.a(-8854497929452862403L) + failureStreak + W2.a_2.a(-8854498101251554243L))
            failureStreak = 0
        }
    }

    /**
     * Each call stores the formatted text, increments failureCount and invokes onError; only
     * errorReported is limited to the first call.
     */
    fun reportError(message: String) {
        val text = TrackingError.format(message, null)
        lastError = text
        failureCount++
        onError?.invoke(text)
        if (!errorReported) {
            errorReported = true
        }
    }

    /**
     * Clears the window, heading history, anchor, counters, backoff and status fields;
     * failedRequests, succeededRequests, windowFill, lastWindowSize, maxSegmentValue, speedAlert
     * and errorCode are left as they are.
     */
    fun reset() {
        samples.clear()
        segmentCounter = 0
        lastFix = null
        lastPoint = null
        headingHistory.clear()
        requestCount = 0
        successCount = 0
        failureCount = 0
        consecutiveFailures = 0
        backoffLevel = 0
        maxBackoff = 4
        lastRequestAt = 0L
        cornerResetAfter = 0L
        lastError = null
        errorReported = false
        roadName = null
        reportedStatus = 0
        fixSource = 0
        pipelineState = 0
        httpCode = 0
        failureStreak = 0
        Logger.instance.info(W2.a_2.a(-8854493844938963907L))
    }

    /**
     * Stores the odometer in the third field of ExtendedSample, the one later read as altitude,
     * and uses a fixed radius of 10.
     */
    fun setAnchor(latitude: Double, longitude: Double, bearing: Float, timestamp: Long, odometer: Double) {
        lastPoint = ExtendedSample(latitude, longitude, odometer, bearing, 10.0f, timestamp)
        Logger.instance.debug(W2.a_2.a(-8854493956608113603L), latitude, longitude, bearing)
    }

    /**
     * Clears only the window, segment counter and heading history; counters, backoff, anchor and
     * lastFix stay as they are.
     */
    fun clearRoute() {
        samples.clear()
        segmentCounter = 0
        headingHistory.clear()
        Logger.instance.debug(W2.a_2.a(-8854493694615108547L))
    }

    /**
     * Uses wall-clock time; until the deadline passes, heading changes above 15° no longer reset
     * the window in processFix.
     */
    fun suppressCornerResets(durationMs: Long) {
        cornerResetAfter = System.currentTimeMillis() + durationMs
    }

    /**
     * Checks high confidence first and then the size of the turn; for example, confidence 0.95
     * with turn -10 gives 0.7, and confidence 0.85 gives 0.3 whatever the turn.
     */
    fun confidenceWeight(confidence: Float, turnAngle: Float): Float {
        val absTurn = abs(turnAngle)
        if (confidence > 0.9f && absTurn < 5f) return 1.0f
        if (confidence > 0.9f && absTurn < 15f) return 0.7f
        if (confidence > 0.9f) return 0.5f
        if (confidence > 0.8f) return 0.3f
        return 0.0f
    }

    /**
     * All thresholds are strict, so confidence exactly 0.9 falls through to the 0.8 tier and
     * returns 0.4.
     */
    fun confidenceScore(confidence: Float): Float {
        if (confidence > 0.95f) return 0.8f
        if (confidence > 0.9f) return 0.6f
        if (confidence > 0.8f) return 0.4f
        if (confidence > 0.7f) return 0.25f
        if (confidence > 0.55f) return 0.15f
        return 0.0f
    }

    /**
     * Rejects any turn rate above 10°; otherwise accepts a heading within 30° of the route, or
     * within 60° only when reportedHeadingKnown is true and confidence is at least 0.85.
     */
    fun isHeadingAcceptable(headingDeg: Float, turnRateDeg: Float, route: MatchedFix, reportedHeadingKnown: Boolean): Boolean {
        if (abs(turnRateDeg) > 10f) {
            Logger.instance.debug(W2.a_2.a(-8854496529293523907L), turnRateDeg)
            return false
        }
        val confidence = route.confidence
        var diff = headingDeg - route.heading
        // Wraps the difference into [-180, 180], so heading 350 against route 10 gives 340, then
        // -20, which is accepted.
        while (diff > 180f) diff -= 360f
        while (diff < -180f) diff += 360f
        if (abs(diff) > 30f) {
            if (!reportedHeadingKnown || !(confidence >= 0.85f) || !(abs(diff) <= 60f)) {
                Logger.instance.debug(W2.a_2.a(-8854496804171430851L), diff)
                return false
            }
            Logger.instance.debug(W2.a_2.a(-8854497109114108867L), diff, confidence)
        }
        return true
    }

    /**
     * Initial great-circle bearing from point 1 to point 2; atan2 gives -180..180, which is
     * shifted to 0..360, so due west comes out as 270.
     */
    fun bearingBetween(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float {
        val lat1r = Math.toRadians(lat1)
        val lat2r = Math.toRadians(lat2)
        val dLng = Math.toRadians(lng2 - lng1)
        val y = Math.cos(lat2r) * Math.sin(dLng)
        val x = Math.sin(lat2r) * Math.cos(lat1r) - Math.cos(dLng) * (Math.cos(lat2r) * Math.sin(lat1r))
        val bearing = Math.toDegrees(Math.atan2(y, x)).toFloat()
        return if (bearing < 0f) bearing + 360f else bearing
    }

    /**
     * Haversine distance using Earth radius 6.371e6, so the result is in metres; a is sin²(dLat/2)
     * + cos·cos·sin²(dLng/2).
     */
    fun haversineDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val halfLat = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        val cosProduct = Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lat1))
        val a = Math.sin(dLng / 2) * (Math.sin(dLng / 2) * cosProduct) + halfLat
        return Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 2 * 6.371E06
    }

    /**
     * V1 routes go to fastClient through FusionNetwork.bind with the application context, which
     * may be null; all other routes use client.
     */
    fun selectClient(request: Request): OkHttpClient {
        val segments = request.url.pathSegments
        if (ConnectionTracker.isV1Route(segments)) {
            val ctx = MainService.appContext?.applicationContext
            return FusionNetwork.bind(ctx, fastClient)
        }
        return client
    }

    /**
     * Builds a GET request and adds one header only when the current config has authEnabled set.
     */
    fun buildRequest(url: String, tag: String): Request {
        val config = MainService.currentConfig()
        Logger.instance.info(W2.a_2.a(-8854493260823411651L), config.mode, config.baseUrl, config.serviceName, tag)
        val builder = Request.Builder().url(url).get()
        val headerValue = if (MainService.currentConfig().authEnabled) W2.a_2.a(-8854512437852388291L) else null
        if (headerValue != null) {
            builder.header(W2.a_2.a(-8854493587240926147L), headerValue)
        }
        return builder.build()
    }

    /**
     * URL is base + nearestPath + coordinates with longitude first; when a bearing is given,
     * "bearing,range" is appended, with range 45 by default.
     */
    fun nearestRoad(latitude: Double, longitude: Double, bearing: Int? = null, range: Int = 45): RoadPoint? {
        val config = MainService.currentConfig()
        val builder = StringBuilder()
        builder.append(config.baseUrl)
        builder.append(config.nearestPath)
        val coordinates = String.format(Locale.US, W2.a_2.a(-8854503740543613891L), longitude, latitude)
        builder.append(coordinates)
        val url = builder.append(W2.a_2.a(-8854503835032894403L)).toString()
        val request = buildRequest(
            if (bearing != null) "$url${W2.a_2.a(-8854503877982567363L)}$bearing,$range" else url,
            W2.a_2.a(-8854503925227207619L)
        )
        // Any exception during the call, not only IOException, ends the lookup with null.
        val response = try {
            selectClient(request).newCall(request).execute()
        } catch (e: Exception) {
            Logger.instance.warn(W2.a_2.a(-8854503959586945987L) + e.message)
            return null
        }
        if (!response.isSuccessful) {
            response.close()
            return null
        }
        val body = response.body?.string()
        response.close()
        if (body != null && !body.isBlank()) {
            // A body that is not valid JSON makes JSONObject throw, and that exception is not
            // caught in this method.
            val json = JSONObject(body)
            if (json.optString(W2.a_2.a(-8854504174335310787L)) == W2.a_2.a(-8854504195810147267L)) {
                val results = json.optJSONArray(W2.a_2.a(-8854504208695049155L))
                if (results != null && results.length() != 0) {
                    val first = results.getJSONObject(0)
                    val point = first.optJSONArray(W2.a_2.a(-8854504251644722115L))
                    if (point != null && point.length() >= 2) {
                        // The service returns points as [longitude, latitude], so index 1 is the
                        // latitude.
                        val lat = point.getDouble(1)
                        val lng = point.getDouble(0)
                        val name = first.optString(W2.a_2.a(-8854504290299427779L), W2.a_2.a(-8854504311774264259L))
                        val distance = first.optDouble(W2.a_2.a(-8854504316069231555L), 0.0)
                        return RoadPoint(name, lat, lng, distance)
                    }
                }
            }
        }
        return null
    }

    /**
     * Same request as nearestRoad without a bearing; reads every result instead of only the first.
     */
    fun nearestRoads(latitude: Double, longitude: Double): NearestRoads? {
        val config = MainService.currentConfig()
        val builder = StringBuilder()
        builder.append(config.baseUrl)
        builder.append(config.nearestPath)
        val coordinates = String.format(Locale.US, W2.a_2.a(-8854508658281167811L), longitude, latitude)
        builder.append(coordinates)
        val request = buildRequest(
            builder.append(W2.a_2.a(-8854508752770448323L)).toString(),
            W2.a_2.a(-8854508795720121283L)
        )
        val response = try {
            selectClient(request).newCall(request).execute()
        } catch (e: Exception) {
            Logger.instance.warn(W2.a_2.a(-8854508830079859651L) + e.message)
            return null
        }
        if (!response.isSuccessful) {
            response.close()
            return null
        }
        val body = response.body?.string()
        response.close()
        if (body != null && !body.isBlank()) {
            val json = JSONObject(body)
            if (json.optString(W2.a_2.a(-8854509027648355267L)) == W2.a_2.a(-8854509049123191747L)) {
                val results = json.optJSONArray(W2.a_2.a(-8854509062008093635L))
                if (results != null) {
                    val candidates = ArrayList<RoadPoint>()
                    for (i in 0 until results.length()) {
                        val item = results.getJSONObject(i)
                        val point = item.optJSONArray(W2.a_2.a(-8854509104957766595L))
                        if (point != null && point.length() >= 2) {
                            val name = item.optString(W2.a_2.a(-8854509143612472259L), W2.a_2.a(-8854509165087308739L))
                            val lat = point.getDouble(1)
                            val lng = point.getDouble(0)
                            val distance = item.optDouble(W2.a_2.a(-8854509233806785475L), 0.0)
                            candidates.add(RoadPoint(name, lat, lng, distance))
                        }
                    }
                    if (candidates.isNotEmpty()) {
                        // candidates is not empty here, so minByOrNull returns a value.
                        val nearest = candidates.minByOrNull { it.distance }!!
                        // Closest candidate that lies more than 50 m away from the nearest one.
                        val alternative = candidates.filter {
                            haversineDistance(nearest.latitude, nearest.longitude, it.latitude, it.longitude) > 50.0
                        }.minByOrNull { it.distance }
                        return NearestRoads(nearest.name, nearest.distance, alternative?.distance)
                    }
                }
            }
        }
        return null
    }

    /**
     * Fallback that snaps one sample with a nearest request instead of a match; on success it sets
     * fixSource to 3.
     */
    private fun snapToRoad(sample: ExtendedSample): MatchedFix? {
        val config = MainService.currentConfig()
        val request = buildRequest(
            config.baseUrl + config.nearestPath + sample.longitude + "," + sample.latitude + W2.a_2.a(-8854503006104206275L),
            W2.a_2.a(-8854503049053879235L)
        )
        val response = try {
            selectClient(request).newCall(request).execute()
        } catch (e: SocketTimeoutException) {
            httpCode = -1
            pipelineState = 5
            reportedStatus = 5
            onRequestRejected()
            return null
        } catch (e: UnknownHostException) {
            httpCode = -2
            pipelineState = 5
            reportedStatus = 5
            onRequestRejected()
            return null
        } catch (e: IOException) {
            httpCode = -3
            pipelineState = 5
            reportedStatus = 5
            onRequestRejected()
            return null
        }
        if (!response.isSuccessful) {
            httpCode = response.code
            val message = W2.a_2.a(-8854503139248192451L) + response.code
            Logger.instance.error(W2.a_2.a(-8854503165017996227L) + message)
            reportError(message)
            pipelineState = 5
            reportedStatus = 5
            W2.a_2.a(-8854503289572047811L)
            System.currentTimeMillis()
            onRequestRejected()
            response.close()
            return null
        }
        httpCode = response.code
        // Counted as accepted before the body is read, so an empty body or empty results still
        // move succeededRequests.
        onRequestAccepted()
        val body = response.body?.string()
        response.close()
        if (body != null) {
            val results = JSONObject(body).optJSONArray(W2.a_2.a(-8854503341111655363L))
            if (results != null && results.length() != 0) {
                val first = results.getJSONObject(0)
                val point = first.optJSONArray(W2.a_2.a(-8854503384061328323L))
                if (point != null) {
                    val lng = point.getDouble(0)
                    val lat = point.getDouble(1)
                    val distance = first.optDouble(W2.a_2.a(-8854503422716033987L), 0.0)
                    val name = first.optString(W2.a_2.a(-8854503461370739651L), W2.a_2.a(-8854503482845576131L))
                    if (!name.isBlank()) {
                        roadName = name
                    }
                    val heading = sample.bearing
                    val lngOffset = lng - sample.longitude
                    // Heading comes from the sample, confidence is fixed at 0.85, headingDiff is
                    // 0, turnAngle is null, odometerDelta is NaN and route length and sample count
                    // are 0.
                    val fix = MatchedFix(
                        lat, lng, heading, 0.85f, distance.toFloat(), lat - sample.latitude, lngOffset, 0.0f,
                        heading, sample.timeMs, null, Double.NaN, 0.0, 0
                    )
                    lastFix = fix
                    successCount++
                    W2.a_2.a(-8854503487140543427L)
                    System.currentTimeMillis()
                    errorReported = false
                    pipelineState = 0
                    reportedStatus = 0
                    fixSource = 3
                    Logger.instance.info(W2.a_2.a(-8854503560154987459L), distance)
                    return fix
                }
            }
        }
        return null
    }

    /**
     * Sends the whole snapshot to the match endpoint without bearings and returns the turn between
     * the first and last shape segments with the shape length in metres, or null on any failure.
     */
    private fun fetchRouteShape(route: List<ExtendedSample>): Pair<Float, Double>? {
        val coordinates = route.joinToString(W2.a_2.a(-8854499338202135491L)) { "${it.longitude},${it.latitude}" }
        val timestamps = route.joinToString(StringDecoder.decode(-8854499346792070083L)) { it.timeMs.toString() }
        // The speed field holds what processFix stored there, which is the accuracy clamped to
        // 5..50, so it is sent as the per-point radius.
        val radiuses = route.joinToString(StringDecoder.decode(-8854499355382004675L)) { it.speed.toString() }
        val radiusParam = StringDecoder.decode(if (route.any { it.speed > 15f }) -8854499363971939267L else -8854499411216579523L)
        val config = MainService.currentConfig()
        val request = buildRequest(
            config.baseUrl + config.matchPath + coordinates + W2.a_2.a(-8854499415511546819L) + timestamps +
                W2.a_2.a(-8854499613080042435L) + radiuses + radiusParam,
            W2.a_2.a(-8854499660324682691L)
        )
        val body = try {
            // use closes the response on every path, including the early return for a non-2xx
            // status.
            selectClient(request).newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                response.body?.string()
            }
        } catch (e: IOException) {
            // A null body also ends here through the elvis return.
            null
        } ?: return null

        val json = JSONObject(body)
        if (json.optString(W2.a_2.a(-8854499707569322947L)) != W2.a_2.a(-8854499729044159427L)) return null
        val results = json.optJSONArray(W2.a_2.a(-8854499741929061315L)) ?: return null
        val best = results.optJSONObject(0) ?: return null
        val shape = best.optJSONObject(W2.a_2.a(-8854499784878734275L)) ?: return null
        val points = shape.optJSONArray(W2.a_2.a(-8854499823533439939L)) ?: return null
        if (points.length() < 2) return null

        var length = 0.0
        for (i in 1 until points.length()) {
            val from = points.getJSONArray(i - 1)
            val to = points.getJSONArray(i)
            length += haversineDistance(from.getDouble(1), from.getDouble(0), to.getDouble(1), to.getDouble(0))
        }
        val first = points.getJSONArray(0)
        val second = points.getJSONArray(1)
        val secondToLast = points.getJSONArray(points.length() - 2)
        val last = points.getJSONArray(points.length() - 1)
        val startAngle = bearingBetween(first.getDouble(1), first.getDouble(0), second.getDouble(1), second.getDouble(0))
        val endAngle = bearingBetween(
            secondToLast.getDouble(1), secondToLast.getDouble(0),
            last.getDouble(1), last.getDouble(0)
        )
        // Maps the difference into [-180, 180); for example, start 350 and end 10 give (-340 % 360
        // + 540) % 360 - 180 = 20.
        return Pair(((endAngle - startAngle) % 360f + 540f) % 360f - 180f, length)
    }

    /**
     * Main map-matching call: sends coordinates, timestamps, radii and optional bearings, updates
     * the shared status fields for every outcome and returns a MatchedFix at the end of the
     * matched shape.
     */
    fun requestMatch(
        route: List<ExtendedSample>,
        radiusScale: Float,
        source: Int,
        useBearings: Boolean,
        onRejected: (() -> Unit)?
    ): MatchedFix? {
        val coordinates = route.joinToString(W2.a_2.a(-8854499875073047491L)) { "${it.longitude},${it.latitude}" }
        val timestamps = route.joinToString(StringDecoder.decode(-8854499883662982083L)) { it.timeMs.toString() }
        val radiuses = route.joinToString(StringDecoder.decode(-8854499892252916675L)) { (it.speed * radiusScale).toString() }
        // Example: speed 12 with radiusScale 1.5 gives a radius of 18, which is above 15, so the
        // other radius parameter is chosen and speedAlert becomes true.
        val wideRadius = route.any { it.speed * radiusScale > 15f }
        val radiusParam = W2.a_2.a(if (wideRadius) -8854499900842851267L else -8854499948087491523L)
        val bearingParam = if (useBearings) {
            W2.a_2.a(-8854499952382458819L) +
                route.joinToString(W2.a_2.a(-8854499999627099075L)) { it.bearing.toInt().toString() }
        } else {
            W2.a_2.a(-8854500008217033667L)
        }
        speedAlert = wideRadius
        val config = MainService.currentConfig()
        val url = config.baseUrl + config.matchPath + coordinates + W2.a_2.a(-8854500012512000963L) + timestamps +
            W2.a_2.a(-8854500210080496579L) + radiuses + radiusParam + bearingParam
        Logger.instance.debug(W2.a_2.a(-8854500257325136835L), config.baseUrl, route.size, radiusScale)
        val request = buildRequest(url, W2.a_2.a(-8854500523613109187L))
        // Stays null when the matched shape has only one point.
        var turnAngle: Float? = null
        val response = try {
            selectClient(request).newCall(request).execute()
        } catch (e: SocketTimeoutException) {
            val message = W2.a_2.a(-8854500605217487811L)
            Logger.instance.error(W2.a_2.a(-8854500639577226179L) + message)
            reportError(message)
            httpCode = -1
            pipelineState = 5
            reportedStatus = 5
            W2.a_2.a(-8854500729771539395L)
            System.currentTimeMillis()
            onRequestRejected()
            return null
        } catch (e: UnknownHostException) {
            val message = W2.a_2.a(-8854500781311146947L) + e.message
            Logger.instance.error(W2.a_2.a(-8854500832850754499L) + message)
            reportError(message)
            httpCode = -2
            pipelineState = 5
            reportedStatus = 5
            W2.a_2.a(-8854500923045067715L)
            System.currentTimeMillis()
            onRequestRejected()
            return null
        } catch (e: IOException) {
            val message = W2.a_2.a(-8854500987469577155L) + e.message
            Logger.instance.error(W2.a_2.a(-8854501056189053891L) + message)
            reportError(message)
            httpCode = -3
            pipelineState = 5
            reportedStatus = 5
            W2.a_2.a(-8854501146383367107L)
            System.currentTimeMillis()
            onRequestRejected()
            return null
        }
        if (!response.isSuccessful) {
            httpCode = response.code
            // peekBody reads at most 1024 bytes without consuming the body, so the second peek
            // below can read the same bytes; a parse failure or an empty message leaves
            // errorMessage null.
            errorMessage = runCatching {
                val message = JSONObject(response.peekBody(1024L).string()).optString(W2.a_2.a(-8854501232282713027L))
                if (message.length <= 0) null else message
            }.getOrNull()
            // onRejected runs only for HTTP 400 bodies that ConnectionTracker recognises as an
            // invalid-key response.
            if (onRejected != null && response.code == 400) {
                if (ConnectionTracker.isInvalidKeyResponse(response.code, response.peekBody(1024L).string())) {
                    onRejected()
                }
            }
            val message = W2.a_2.a(-8854501253757549507L) + response.code
            Logger.instance.error(W2.a_2.a(-8854501279527353283L) + message)
            reportError(message)
            pipelineState = 5
            reportedStatus = 5
            W2.a_2.a(-8854501369721666499L)
            System.currentTimeMillis()
            onRequestRejected()
            response.close()
            return null
        }
        httpCode = response.code
        onRequestAccepted()
        val body = response.body?.string()
        response.close()
        // A missing body sets state 5 but does not call onRequestRejected, because the request was
        // already counted as accepted.
        if (body == null) {
            val message = W2.a_2.a(-8854501421261274051L)
            Logger.instance.error(W2.a_2.a(-8854501485685783491L) + message)
            reportError(message)
            pipelineState = 5
            reportedStatus = 5
            W2.a_2.a(-8854501575880096707L)
            System.currentTimeMillis()
            return null
        }
        val json = JSONObject(body)
        val status = json.optString(W2.a_2.a(-8854501627419704259L))
        // A non-OK status sets state 6 and stores the status as errorMessage.
        if (status != W2.a_2.a(-8854501648894540739L)) {
            errorMessage = status
            val message = W2.a_2.a(-8854501661779442627L) + status
            Logger.instance.error(W2.a_2.a(-8854501691844213699L) + message)
            reportError(message)
            pipelineState = 6
            reportedStatus = 6
            W2.a_2.a(-8854501782038526915L)
            System.currentTimeMillis()
            return null
        }
        // The last non-blank name among the items wins, and maxValue starts at 0; errors in this
        // scan are ignored so they cannot stop the match from being used.
        try {
            val items = json.optJSONArray(W2.a_2.a(-8854501833578134467L))
            if (items != null) {
                var name: String? = null
                var maxValue = 0
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    val candidate = item.optString(W2.a_2.a(-8854501885117742019L), W2.a_2.a(-8854501906592578499L))
                    if (!candidate.isBlank()) {
                        name = candidate
                    }
                    val value = item.optInt(W2.a_2.a(-8854501910887545795L), 0)
                    if (value > maxValue) {
                        maxValue = value
                    }
                }
                if (name != null) {
                    roadName = name
                }
                maxSegmentValue = maxValue
            }
        } catch (ignored: Throwable) {
        }
        val results = json.optJSONArray(W2.a_2.a(-8854501992491924419L))
        if (results != null && results.length() != 0) {
            val best = results.getJSONObject(0)
            val confidence = best.optDouble(W2.a_2.a(-8854502233010092995L), 0.0).toFloat()
            val shape = best.optJSONObject(W2.a_2.a(-8854502280254733251L))
            val points = shape?.optJSONArray(W2.a_2.a(-8854502318909438915L))
            if (points != null && points.length() != 0) {
                val end = points.getJSONArray(points.length() - 1)
                val endLng = end.getDouble(0)
                val endLat = end.getDouble(1)
                // Bearing of the final shape segment, or 0 when the shape has one point.
                val bearing = if (points.length() >= 2) {
                    val previous = points.getJSONArray(points.length() - 2)
                    val previousLng = previous.getDouble(0)
                    bearingBetween(previous.getDouble(1), previousLng, endLat, endLng)
                } else {
                    0.0f
                }
                // route must not be empty here; last() and first() would throw.
                val last = route.last()
                var length = 0.0
                for (i in 1 until points.length()) {
                    val from = points.getJSONArray(i - 1)
                    val to = points.getJSONArray(i)
                    length += haversineDistance(from.getDouble(1), from.getDouble(0), to.getDouble(1), to.getDouble(0))
                }
                if (points.length() >= 2) {
                    val first = points.getJSONArray(0)
                    val second = points.getJSONArray(1)
                    turnAngle = ((bearing - bearingBetween(
                        first.getDouble(1), first.getDouble(0),
                        second.getDouble(1), second.getDouble(0)
                    )) % 360f + 540f) % 360f - 180f
                }
                // Difference of the odometer values that processFix stores in the altitude field;
                // NaN when the odometer was left at its default.
                val odometerDelta = last.altitude - route.first().altitude
                // Distance in metres from the last raw sample to the snapped end point.
                val distance = haversineDistance(last.latitude, last.longitude, endLat, endLng)
                val latOffset = endLat - last.latitude
                val lngOffset = endLng - last.longitude
                // Wrapped into [-180, 180]; for example, a matched bearing of 5 against a sample
                // bearing of 355 gives 10.
                var headingDiff = bearing - last.bearing
                while (headingDiff > 180f) headingDiff -= 360f
                while (headingDiff < -180f) headingDiff += 360f
                val fix = MatchedFix(
                    endLat, endLng, bearing, confidence, distance.toFloat(), latOffset, lngOffset, headingDiff,
                    last.bearing, last.timeMs, turnAngle, odometerDelta, length, route.size
                )
                lastFix = fix
                successCount++
                W2.a_2.a(-8854502572312509379L)
                W2.a_2.a(-8854502610967215043L)
                System.currentTimeMillis()
                errorReported = false
                pipelineState = 0
                reportedStatus = 0
                fixSource = source
                Logger.instance.info(W2.a_2.a(-8854502623852116931L), confidence, distance, headingDiff, latOffset, lngOffset)
                return fix
            }
            // Results without shape points count as a failure only through failureCount;
            // pipelineState, reportError and errorMessage are left as they are.
            Logger.instance.warn(W2.a_2.a(-8854502370449046467L))
            failureCount++
            return null
        }
        // An empty or missing result list sets state 7.
        val message = W2.a_2.a(-8854502035441597379L)
        Logger.instance.warn(W2.a_2.a(-8854502091276172227L) + message)
        reportError(message)
        pipelineState = 7
        reportedStatus = 7
        W2.a_2.a(-8854502181470485443L)
        System.currentTimeMillis()
        return null
    }

    /**
     * Separate trace match that needs at least two samples and leaves all shared counters and
     * status fields unchanged; any failure returns null.
     */
    fun matchTrace(route: List<ExtendedSample>, radiusScale: Float): MatchResult? {
        if (route.size >= 2) {
            val config = MainService.currentConfig()
            val coordinates = route.joinToString(W2.a_2.a(-8854509302526262211L)) { "${it.longitude},${it.latitude}" }
            val timestamps = route.joinToString(StringDecoder.decode(-8854509311116196803L)) { it.timeMs.toString() }
            val radiuses = route.joinToString(StringDecoder.decode(-8854509319706131395L)) { (it.speed * radiusScale).toString() }
            val url = config.baseUrl + config.matchPath + coordinates + W2.a_2.a(-8854509328296065987L) + timestamps +
                W2.a_2.a(-8854509525864561603L) + radiuses + W2.a_2.a(-8854509573109201859L)
            Logger.instance.debug(W2.a_2.a(-8854509620353842115L), route.size, radiusScale)
            val request = buildRequest(url, W2.a_2.a(-8854509929591487427L))
            val response = try {
                selectClient(request).newCall(request).execute()
            } catch (e: Exception) {
                Logger.instance.warn(W2.a_2.a(-8854510011195866051L) + e.message)
                return null
            }
            if (!response.isSuccessful) {
                val code = response.code
                response.close()
                Logger.instance.warn(W2.a_2.a(-8854510195879459779L) + code)
                return null
            }
            val code = response.code
            val body = response.body?.string()
            response.close()
            if (body != null) {
                val json = JSONObject(body)
                val status = json.optString(W2.a_2.a(-8854510371973118915L))
                if (status != W2.a_2.a(-8854510393447955395L)) {
                    Logger.instance.warn(W2.a_2.a(-8854510406332857283L) + status)
                    return null
                }
                val results = json.optJSONArray(W2.a_2.a(-8854510586721483715L))
                if (results == null || results.length() == 0) {
                    Logger.instance.warn(W2.a_2.a(-8854510629671156675L))
                    return null
                }
                val best = results.getJSONObject(0)
                val confidence = best.optDouble(W2.a_2.a(-8854510840124554179L), 0.0).toFloat()
                val distance = best.optDouble(W2.a_2.a(-8854510887369194435L), 0.0).toFloat()
                val shape = best.optJSONObject(W2.a_2.a(-8854510926023900099L))
                val points = shape?.optJSONArray(W2.a_2.a(-8854510964678605763L))
                if (points != null && points.length() != 0) {
                    val end = points.getJSONArray(points.length() - 1)
                    val endLng = end.getDouble(0)
                    val endLat = end.getDouble(1)
                    // The last sample's bearing is used unless the shape has at least two points.
                    var bearing = route.last().bearing
                    if (points.length() >= 2) {
                        val previous = points.getJSONArray(points.length() - 2)
                        bearing = bearingBetween(previous.getDouble(1), previous.getDouble(0), endLat, endLng)
                    }
                    // Last non-blank name, searched from the end; falls back on any parse error.
                    var name = W2.a_2.a(-8854511016218213315L)
                    try {
                        val items = json.optJSONArray(W2.a_2.a(-8854511020513180611L))
                        if (items != null) {
                            for (i in items.length() - 1 downTo 0) {
                                val item = items.optJSONObject(i) ?: continue
                                val candidate = item.optString(W2.a_2.a(-8854511072052788163L), W2.a_2.a(-8854511093527624643L))
                                if (!candidate.isBlank()) {
                                    name = candidate
                                    break
                                }
                            }
                        }
                    } catch (ignored: Throwable) {
                    }
                    Logger.instance.info(W2.a_2.a(-8854511097822591939L), endLat, endLng, bearing, confidence, name)
                    return MatchResult(endLat, endLng, bearing, confidence, distance, name, code)
                }
            }
        }
        return null
    }

    /**
     * Runs one match cycle for a window, then reports the outcome to DropDetector,
     * NetworkStateTracker and, outside standard mode, FusionGate.
     */
    suspend fun resolveFix(route: List<ExtendedSample>, useBearings: Boolean): MatchedFix? {
        val failedBefore = failedRequests
        val succeededBefore = succeededRequests
        val isStandard = MainService.currentConfig().mode == "standard"
        val willLog = !isStandard
        val successMark = lastSuccessAt
        val failureMark = lastFailureAt
        errorCode = 0
        errorMessage = null
        // failureSince is null only in standard mode, so the snapToRoad fallback runs in every
        // other mode whenever requestMatch returns null.
        val failureSince = if (!isStandard) failureMark else null

        val fix = withContext(Dispatchers.IO) {
            requestMatch(route, 1.0f, 1, useBearings, null)
                ?: failureSince?.let { snapToRoad(route.last()) }
        }

        // Decided from counter deltas, so succeeded is true even when a 2xx response later failed
        // on its body or status.
        val failed = failedRequests > failedBefore
        val succeeded = succeededRequests > succeededBefore

        // The DropDetector update is synchronized on this object.
        synchronized(this) {
            when (verboseLogger.update(failed, succeeded)) {
                Transition.NONE -> Unit
                Transition.CAME_BACK -> {
                    Logger.instance.warn(W2.a_2.a(-8854498135611292611L))
                    onNetworkEvent?.invoke(W2.a_2.a(-8854498315999919043L))
                }
                Transition.WENT_DOWN -> {
                    Logger.instance.info(W2.a_2.a(-8854498479208676291L))
                    onNetworkEvent?.invoke(W2.a_2.a(-8854498676777171907L))
                }
            }
        }

        // With a fix the pending code is the last httpCode; with no counted request it is 0 plus a
        // fixed message; otherwise it is errorCode and errorMessage.
        if (fix != null) {
            NetworkStateTracker.SECONDARY.recordPending(httpCode, SystemClock.elapsedRealtime(), null, willLog)
        } else if (!failed && !succeeded) {
            NetworkStateTracker.SECONDARY.recordPending(0, SystemClock.elapsedRealtime(), StringDecoder.decode(-8854498882935602115L), willLog)
        } else {
            if (failed) errorCode = httpCode
            NetworkStateTracker.SECONDARY.recordPending(errorCode, SystemClock.elapsedRealtime(), errorMessage, willLog)
        }
        if (willLog) {
            // STALE when lastSuccessAt moved forward, a blackout with lastFailureReason when
            // lastFailureAt moved forward, otherwise SUCCESS.
            FusionGate.emitCycle(when {
                lastSuccessAt > successMark -> GateResult.STALE
                lastFailureAt > failureMark -> GateBlackout(lastFailureReason)
                else -> GateResult.SUCCESS
            })
        }

        // In standard mode a recheck is scheduled only when OsrmSettings reports a non-standard
        // setup and something happened; it is flagged positive for a fix, a success or a positive
        // errorCode.
        if (!willLog) {
            val ctx = MainService.appContext?.applicationContext
            val nonStandard = if (ctx != null) OsrmSettings.isNonStandard(ctx) else false
            if (nonStandard && (failed || succeeded || fix != null)) {
                FusionMonitor.schedulePacketRecheck(fix != null || succeeded || errorCode > 0)
            }
        }

        val ctx = MainService.appContext?.applicationContext
        val nonStandard = if (ctx != null) OsrmSettings.isNonStandard(ctx) else false
        NetworkStateTracker.PRIMARY.recordState(nonStandard, willLog, fix != null || succeeded)

        return fix
    }

    /**
     * Keeps the position and heading fields of fix but replaces turnAngle, odometerDelta, route
     * length and sample count with values from the full snapshot; if the shape request fails,
     * turnAngle is null and length is 0.
     */
    suspend fun refineFix(fix: MatchedFix, snapshot: List<ExtendedSample>): MatchedFix {
        val shape = withContext(Dispatchers.IO) {
            fetchRouteShape(snapshot)
        }
        val turnAngle = shape?.first
        val routeLength = shape?.second ?: 0.0
        val odometerDelta = snapshot.last().altitude - snapshot.first().altitude
        return MatchedFix(
            fix.latitude, fix.longitude, fix.bearing, fix.confidence, fix.distance, fix.latOffset, fix.lngOffset,
            fix.headingDiff, fix.heading, fix.timestamp, turnAngle, odometerDelta, routeLength, snapshot.size
        )
    }

    /**
     * Holds mutex for the whole cycle: update heading history, reset on sharp turns or corners,
     * add the sample, wait for enough samples, apply backoff, resolve and refine the fix, then
     * update backoff.
     */
    suspend fun processFix(
        latitude: Double,
        longitude: Double,
        bearing: Float,
        turnRate: Float,
        now: Long,
        accuracy: Float,
        minWindow: Int,
        useBearings: Boolean = false,
        windowSize: Int = 0,
        odometer: Double = Double.NaN
    ): MatchedFix? {
        return mutex.withLock {
            val cutoff = now - 3000L
            headingHistory.add(TimedValue(bearing, now))
            headingHistory.removeAll { it.timeMs < cutoff }

            // Compares the oldest and newest bearings in the 3 s history; for example, 350 then 20
            // gives -330, which wraps to 30 and so counts as a corner.
            val headingChange = if (headingHistory.size >= 2) {
                val first = headingHistory.first().value
                var diff = headingHistory.last().value - first
                if (diff > 180f) diff -= 360f
                abs(if (diff < -180f) diff + 360f else diff)
            } else 0f

            val absTurnRate = abs(turnRate)

            // A turn rate above 10° clears the window and heading history, keeps only the current
            // bearing and sets state 2; the anchor is put back when it is less than 10 s old.
            if (absTurnRate > 10f) {
                pipelineState = 2
                samples.clear()
                segmentCounter = 0
                headingHistory.clear()
                headingHistory.add(TimedValue(bearing, now))
                val anchor = lastPoint
                if (anchor != null && now - anchor.timeMs < 10_000L) {
                    samples.add(anchor)
                    Logger.instance.debug(W2.a_2.a(-8854494201421249475L), turnRate)
                } else {
                    Logger.instance.debug(W2.a_2.a(-8854494536428698563L), turnRate)
                }
                return@withLock null
            }

            // A heading change above 15° does the same reset with state 3, unless
            // suppressCornerResets has pushed cornerResetAfter past now.
            if (headingChange > 15f && now >= cornerResetAfter) {
                pipelineState = 3
                samples.clear()
                segmentCounter = 0
                headingHistory.clear()
                headingHistory.add(TimedValue(bearing, now))
                val anchor = lastPoint
                if (anchor != null && now - anchor.timeMs < 10_000L) {
                    samples.add(anchor)
                    Logger.instance.debug(W2.a_2.a(-8854494888616016835L), headingChange)
                } else {
                    Logger.instance.debug(W2.a_2.a(-8854495210738564035L), headingChange)
                }
                return@withLock null
            }

            // The accuracy becomes the per-point radius: for example, 3 becomes 5 and 80 becomes
            // 50.
            val radius = accuracy.coerceIn(5f, 50f)

            // When switching from sliding mode to batch mode, only the last sample is kept so the
            // new batch starts from it.
            if (windowSize == 0 && lastWindowSize > 0 && samples.isNotEmpty()) {
                val carry = samples.last()
                samples.clear()
                samples.add(carry)
            }
            lastWindowSize = windowSize

            samples.add(ExtendedSample(latitude, longitude, odometer, bearing, radius, now))
            // Sliding mode drops the oldest samples above windowSize and counts each new sample.
            if (windowSize > 0) {
                while (samples.size > windowSize) samples.removeAt(0)
                segmentCounter++
            }

            requiredWindow = minWindow
            windowFill = samples.size

            if (windowSize > 0) {
                // Example: with minWindow 3 and windowSize 5, a request needs at least 3 samples
                // and at least 2 new ones since the last request; minWindow 1 still needs one new
                // sample.
                if (samples.size < minWindow || segmentCounter < (minWindow - 1).coerceAtLeast(1)) {
                    pipelineState = 1
                    return@withLock null
                }
            } else if (samples.size < minWindow) {
                pipelineState = 1
                return@withLock null
            }

            val snapshot = samples.toList()
            // Sliding mode sends only the newest minWindow samples; batch mode sends all of them
            // and keeps the last one as the start of the next batch.
            val selected = if (windowSize > 0) snapshot.takeLast(minWindow) else snapshot
            if (windowSize > 0) {
                segmentCounter = 0
            } else {
                samples.clear()
                samples.add(selected.last())
            }

            val tNow = System.currentTimeMillis()
            // Example: with backoffLevel 3, each call within 2 s of the last request is skipped
            // and lowers the level by one, so after 3 such calls requests resume.
            var level = backoffLevel
            // While backing off, requests are spaced at least 2 s apart.
            if (level > 0 && tNow - lastRequestAt < 2000L) {
                pipelineState = 4
                level--
                backoffLevel = level
                Logger.instance.debug(W2.a_2.a(-8854495550040980419L), backoffLevel)
                return@withLock null
            }
            if (level > 0) {
                level--
                backoffLevel = level.coerceAtLeast(0)
            }
            // Set before the network call, so the 2 s spacing counts from when the request
            // started.
            lastRequestAt = tNow

            var fix = resolveFix(selected, useBearings)
            if (fix != null) {
                pipelineState = 0
                // Only sliding mode with more samples than were sent gets the second request for
                // the turn and length of the whole window.
                if (windowSize > 0 && snapshot.size > selected.size) {
                    fix = refineFix(fix, snapshot)
                }
            }

            // A fix, or an outcome that left state 5 or 8, clears backoff; any other null result
            // raises it, so the third failure in a row with maxBackoff 4 gives backoffLevel 3.
            if (fix != null) {
                consecutiveFailures = 0
                backoffLevel = 0
            } else if (pipelineState != 5 && pipelineState != 8) {
                backoffLevel = minOf(++consecutiveFailures, maxBackoff)
                Logger.instance.warn(W2.a_2.a(-8854496043962219459L), consecutiveFailures, backoffLevel)
            } else {
                consecutiveFailures = 0
                backoffLevel = 0
                Logger.instance.warn(W2.a_2.a(-8854495816328952771L), pipelineState)
            }

            fix
        }
    }

    /**
     * Snaps the point to the nearest road, probes it from the four probeBearings in parallel and
     * derives one or two travel bearings from the probes that land on the same road.
     */
    suspend fun findRoadDirection(latitude: Double, longitude: Double): RoadDirection? {
        val startedAt = System.currentTimeMillis()
        val road = withContext(Dispatchers.IO) {
            nearestRoad(latitude, longitude)
        } ?: return null

        val probes = coroutineScope {
            probeBearings.map { probe ->
                async(Dispatchers.IO) { probe to nearestRoad(latitude, longitude, probe) }
            }.awaitAll()
        }

        val matching = ArrayList<Int>()
        for ((probe, candidate) in probes) {
            if (candidate != null) {
                val distance = haversineDistance(road.latitude, road.longitude, candidate.latitude, candidate.longitude)
                // Named roads match within 5 m, or within 15 m when the candidate's distance is
                // below road.distance × 1.3 + 3; for example, a road at 10 m accepts a candidate 8
                // m away whose distance is 15, because 15 < 16.
                val sameRoad = if (road.name.length > 0 && candidate.name == road.name) {
                    distance < 5.0 || distance < 15.0 && candidate.distance < road.distance * 1.3 + 3
                } else {
                    // Unnamed roads match only when both names are empty, the points are within 5
                    // m and their distances differ by less than 3 m.
                    road.name.length == 0 && candidate.name.length == 0 && distance < 5.0 &&
                        abs(candidate.distance - road.distance) < 3.0
                }
                if (sameRoad) {
                    matching.add(probe)
                }
            }
        }

        // With no matching probe, both 0 and 180 are returned and single is false.
        if (matching.isEmpty()) {
            val elapsed = System.currentTimeMillis() - startedAt
            val name = if (road.name.isBlank()) W2.a_2.a(-8854508323273718723L) else road.name
            return RoadDirection(name, road.latitude, road.longitude, road.distance, listOf(0.0f, 180.0f), false, elapsed)
        }

        // Prefer a probe whose opposite bearing also matched (two-way road).
        var primary = matching[0]
        var paired = false
        for (probe in matching) {
            // Example: matches at 90 and 270 make 90 the primary bearing and mark the road as
            // two-way; a lone match at 90 stays single.
            if (matching.contains((probe + 180) % 360)) {
                primary = probe
                paired = true
                break
            }
        }
        val single = !paired

        // Snaps again from the road point along the primary bearing and takes the bearing from the
        // road point to the new snap; if this fails, the probe angle itself is used.
        val refined = withContext(Dispatchers.IO) {
            nearestRoad(road.latitude, road.longitude, primary)?.let {
                bearingBetween(road.latitude, road.longitude, it.latitude, it.longitude)
            }
        }

        val bearings = if (refined != null) {
            if (single) listOf(refined) else listOf(refined, (refined + 180.0f) % 360.0f)
        } else {
            val fallback = primary.toFloat()
            if (single) listOf(fallback) else listOf(fallback, ((primary + 180) % 360).toFloat())
        }

        // Elapsed time covers every network call made by this lookup.
        val elapsed = System.currentTimeMillis() - startedAt
        val name = if (road.name.isBlank()) W2.a_2.a(-8854508387698228163L) else road.name
        return RoadDirection(name, road.latitude, road.longitude, road.distance, bearings, single, elapsed)
    }

    /**
     * Sends the remaining window as one batch without bearings and clears it; it does not take
     * mutex or apply backoff, and it needs at least two samples.
     */
    suspend fun flushWindow(): MatchedFix? {
        if (samples.size < 2) {
            Logger.instance.debug(W2.a_2.a(-8854497414056786883L) + samples.size + ")")
            return null
        }
        val window = samples.toList()
        samples.clear()
        return resolveFix(window, false)
    }
}
