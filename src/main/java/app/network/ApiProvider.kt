package app.network

import android.content.Context
import app.setup.DeviceHelper
import app.tracking.AppContextHolder
import okhttp3.OkHttpClient
import org.velneno.hwgps.network.ServerApi
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The vendor backend's Retrofit API, built for the base URL in the settings and rebuilt when that
 * setting changes. The backend's real address is not in the tree: the default is a placeholder,
 * and runs and tests set KEY_BASE_URL (e.g. to the local stand-in server).
 */
object ApiProvider {
    const val KEY_BASE_URL = "api_base_url"
    private const val DEFAULT_BASE_URL = "https://api.hwgps.invalid/"

    @Volatile var cachedApi: ServerApi? = null
    @Volatile var cachedUrl: String? = null

    @get:JvmName("api")
    val api: ServerApi get() = getApi()

    /** The base URL setting, ending in '/' as Retrofit needs. */
    fun resolveServerUrl(context: Context? = AppContextHolder.context): String {
        val url = context?.let { DeviceHelper.getPrefString(it, KEY_BASE_URL, null) }?.trim()
        val base = if (url.isNullOrEmpty()) DEFAULT_BASE_URL else url
        return if (base.endsWith("/")) base else "$base/"
    }

    fun createServerApi(url: String): ServerApi = Retrofit.Builder()
        .baseUrl(url)
        .client(
            OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .build()
        )
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ServerApi::class.java)

    fun getApi(): ServerApi = synchronized(this) {
        val url = resolveServerUrl()
        val current = cachedApi
        if (current != null && cachedUrl == url) return current
        createServerApi(url).also {
            cachedUrl = url
            cachedApi = it
        }
    }

    fun getServerApi(): ServerApi = getApi()
}
