/*
 * Turns stored routing preferences into an EndpointConfig for one of three modes. getMode reduces
 * the stored value to local, local_hu or standard. resolveSettings then gives null for standard.
 * For local_hu it builds a config on the manual URL or the loopback fallback, and for local on the
 * normalized manual or stored URL. Manual URLs are read only on dev builds, and each one passes
 * normalizeLocalUrl2. getHost and the is* checks all derive from these same lookups.
 */
package app.tracking

import android.content.Context
import android.webkit.URLUtil
import app.log.Logger
import app.setup.BuildChannel
import app.setup.DeviceHelper
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object OsrmSettings {

    val PREF_MODE: String = "osrm_mode"

    val PREF_LOCAL_URL: String = "osrm_local_url"

    val PREF_MANUAL_URL: String = "osrm_manual_url"

    val MODE_LOCAL: String = "local"

    val MODE_LOCAL_HU: String = "local_hu"

    val MODE_STANDARD: String = "standard"

    val LOCAL_HU_FALLBACK_BASE: String = "http://127.0.0.1:15123"

    val REQUEST_TIMEOUT_MS: Long = 2000L

    init {
        OkHttpClient.Builder().connectTimeout(REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS).readTimeout(REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS).writeTimeout(REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS).build()
    }

    // All three lookups run before the result is combined.
    fun isLocalOnly(context: Context): Boolean {
        val hasPairKey = PairKeyManager.loadPairKey(context) != null
        val localHu = isLocalHu(context)
        return getMode(context) == MODE_LOCAL && hasPairKey && !localHu
    }

    fun isLocalHu(context: Context): Boolean = getMode(context) == MODE_LOCAL_HU

    fun isNonStandard(context: Context): Boolean = getMode(context) != MODE_STANDARD

    /**
     * A manual URL wins; otherwise the stored local URL is returned as saved, in any mode and
     * without normalizeLocalUrl2, and "" when none is stored.
     */
    fun getBaseUrl(context: Context): String = getManualUrl(context) ?: DeviceHelper.getPrefString(context, PREF_LOCAL_URL, "") ?: ""

    /**
     * A null profile becomes "driving", so each path is its prefix joined to that profile by
     * concatWithChar.
     */
    fun buildLocalSettings(normalizedBaseUrl: String, profile: String?): EndpointConfig { val profile = profile ?: "driving"

        return EndpointConfig(MODE_LOCAL, normalizedBaseUrl, app.debuglog.Utils.concatWithChar("/match/v1/", '/', profile), app.debuglog.Utils.concatWithChar("/nearest/v1/", '/', profile), app.debuglog.Utils.concatWithChar("/route/v1/", '/', profile), "local", false) }

    /**
     * The standard config uses a fixed https host and api paths, and its last flag is true where
     * local configs pass false.
     */
    fun standardSettings(): EndpointConfig = EndpointConfig(MODE_STANDARD, "https://api.routing.example", "/api/v1/nav/", "/api/v1/nearest/", "/api/v1/route/", "standard", true)

    // Unknown stored values fall back to the standard mode.
    fun getMode(context: Context): String = DeviceHelper.getPrefString(context, PREF_MODE, MODE_STANDARD).let { if (it == MODE_LOCAL || it == MODE_LOCAL_HU) { it } else { MODE_STANDARD }

    }
    fun resolveSettings(context: Context): EndpointConfig? { val mode = getMode(context)

        // Callers such as ServiceHelper treat null as "use standardSettings".
        if (mode == MODE_STANDARD) return null

        val manualUrl = getManualUrl(context)
        val prefUrl = if (mode == MODE_LOCAL) DeviceHelper.getPrefString(context, PREF_LOCAL_URL, "") else null
        val pairKey = if (mode == MODE_LOCAL) PairKeyManager.loadPairKey(context) else null
        if (mode == MODE_LOCAL_HU) {
            // On dev builds a manual URL overrides the loopback fallback; other builds always use
            // the fallback.
            val base = manualUrl ?: LOCAL_HU_FALLBACK_BASE
            val settings = buildLocalSettings(base, null)
            // Rebuilt so the config reports MODE_LOCAL_HU rather than the MODE_LOCAL that
            // buildLocalSettings sets.
            return EndpointConfig(MODE_LOCAL_HU, settings.baseUrl, settings.matchPath, settings.nearestPath, settings.routePath, "local", false)
        }

        if (mode == MODE_LOCAL) {
            // A manual URL beats the stored one; if normalization rejects the URL, null lets the
            // caller fall back to standard.
            val base = normalizeLocalUrl2(manualUrl ?: prefUrl) ?: return null

            // The pair key is no OSRM profile: the local paths use the default one.
            return buildLocalSettings(base, null)

        }

        return null
    }
    fun getHost(context: Context): String? { val s = resolveSettings(context)?.baseUrl ?: return null

        val hostPort = s.substringAfter("http://").substringBefore('/')

        val host = hostPort.substringBefore(':')
        return host.takeIf { it.isNotBlank() }
    }

    /** Dev builds show the routing diagnostics (and honour a manual URL). */
    fun isDebugMode(context: Context): Boolean = BuildChannel.DEV.isCurrent()

    // Only dev builds honour a manually entered URL.
    fun getManualUrl(context: Context): String? = if (BuildChannel.DEV.isCurrent()) { DeviceHelper.getPrefString(context, PREF_MANUAL_URL, "")?.takeIf { it.isNotBlank() }?.let { normalizeLocalUrl2(it) } } else null

    fun normalizeLocalUrl2(raw: String?): String? { val cleaned = raw?.trim()?.trimEnd('/') ?: return null

        if (cleaned.isEmpty()) return null

        if (!URLUtil.isHttpUrl(cleaned)) { Logger.warn("OsrmSettings: local OSRM URL must use http://, got: %s", cleaned)
            return null

        }

        if (!URLUtil.isValidUrl(cleaned)) { Logger.warn("OsrmSettings: invalid local OSRM URL: %s", cleaned)
            return null

        }

        return cleaned

    }
}
