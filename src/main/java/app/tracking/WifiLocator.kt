/*
 * Locates the device from Wi-Fi by posting the visible access points as JSON to the locator URL
 * setting. The key setting is appended as a query parameter, and the answer's location object is
 * read back as a Snapshot stamped with the local time. locate returns null when the URL is unset
 * or the answer is not HTTP 200. GpsFix turns that null into an exception. beginLocate turns any
 * exception into a logged null.
 */
package app.tracking

import android.content.Context
import android.net.wifi.WifiManager
import app.log.Logger
import app.setup.DeviceHelper
import app.strings.StringDecoder
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Wi-Fi locator: sends the visible access points to the locator service (URL and key are
 * settings) and turns its answer into a position.
 */
class WifiLocator(val context: Context) {

    /** A position the locator answered. */
    class Snapshot(val latitude: Double, val longitude: Double, val accuracy: Float, val timeMs: Long) : app.tracking.Snapshot()

    /** One locate request over the current scan results. */
    class GpsFix(private val locator: WifiLocator) {
        /**
         * Callers get a fix or an exception, never null. Exceptions from locate pass through
         * unchanged.
         */
        suspend fun locateFrom(): Snapshot = locator.locate() ?: throw IllegalStateException("no locator answer")
    }

    private fun wifiManager(): WifiManager = DispatchTask(this, 2).invoke() as WifiManager

    /** Access points as the locator takes them: bssid and signal strength. */
    private fun scanBody(): String {
        val wifi = JSONArray()
        // A null scan list becomes empty, giving {"wifi":[]}. Entries are ordered by
        // RankComparator(2).
        @Suppress("MissingPermission")
        for (result in wifiManager().scanResults.orEmpty().sortedWith(RankComparator(2))) {
            wifi.put(JSONObject().put("bssid", result.BSSID).put("signal_strength", result.level))
        }
        return JSONObject().put("wifi", wifi).toString()
    }

    suspend fun locate(): Snapshot? = withContext(Dispatchers.IO) {
        val url = DeviceHelper.getPrefString(context, PREF_URL, "")?.trim().orEmpty()
        // An empty URL stops here, before any scan or network work.
        if (url.isEmpty()) return@withContext null
        val key = DeviceHelper.getPrefString(context, StringDecoder.decode(-8854886662647856067L), null)
            ?.takeIf { it.isNotBlank() } ?: StringDecoder.decode(-8854886761432103875L)
        val body = scanBody()
        val connection = URL(url + (if (url.contains('?')) "&" else "?") + "apikey=" + key).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            // Any status other than 200 is logged and gives null without reading the body.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Logger.instance.warn("WifiLocator: HTTP %d", connection.responseCode)
                return@withContext null
            }
            val answer = JSONObject(connection.inputStream.bufferedReader().readText())
            // Only the answer's location object is parsed. If it is missing, getJSONObject throws
            // and the exception leaves this method.
            val location = Gson().fromJson(answer.getJSONObject("location").toString(), LocationFix2::class.java)
            // The time is the moment the answer arrived, not a value from the answer.
            Snapshot(location.point.lat, location.point.lon, location.accuracy.toFloat(), System.currentTimeMillis())
        } finally {
            // Runs on every exit, including the early null return and thrown exceptions.
            connection.disconnect()
        }
    }

    companion object {
        /** Locator service URL (a setting; empty turns the locator off). */
        const val PREF_URL = "locator_url"

        /**
         * Any Exception from locate, whether from the network or from parsing, is logged and
         * becomes null.
         */
        suspend fun beginLocate(owner: WifiLocator): app.tracking.Snapshot? = try {
            owner.locate()
        } catch (e: Exception) {
            Logger.instance.warn(e, "WifiLocator: locate failed")
            null
        }
    }
}
