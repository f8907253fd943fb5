/*
 * Maps an integer kind to a newly built helper object or a current reading. These include
 * main-thread handlers, wall-clock and monotonic timestamps, random IDs, and OkHttp clients with
 * different timeout and redirect policies. There are also a Retrofit instance, a Traccar API
 * service and a recent-motion flag.
 */
package app.buffer

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.device.DiagnosticsManager
import app.network.TraccarServiceFactory
import app.network.UrlHeaderInterceptor
import org.velneno.hwgps.network.TraccarApiService
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.UUID
import java.util.concurrent.TimeUnit
import app.strings.StringDecoder

/**
 * Provider chosen by kind. Every invoke builds a new object or reads current state, so nothing is
 * cached. Unlisted kinds return Unit. Kinds 3, 18 and 23-28 (kotlinx-serialization internals) are in
 * pending/.
 */
class ProviderFactory(val kind: Int) : Function0<Any?> {

    override fun invoke(): Any? = when (kind) {
        // Kinds 0, 10, 15 and 16 are identical: each call returns a new Handler bound to the main
        // looper.
        0 -> Handler(Looper.getMainLooper())
        1 -> DiagnosticsManager.state
        2 -> Unit
        4 -> System.currentTimeMillis()
        // Integer division truncates, so 12,999 ms yields 12 seconds.
        5 -> System.currentTimeMillis() / 1000L
        6 -> UUID.randomUUID().toString()
        7 -> {
            val unit = TimeUnit.SECONDS
            // Sets 30-second connect, read and write limits and adds an interceptor built from a
            // decoded value; kind 8 does not use this client.
            OkHttpClient.Builder()
                .connectTimeout(30L, unit)
                .readTimeout(30L, unit)
                .writeTimeout(30L, unit)
                .addInterceptor(UrlHeaderInterceptor(StringDecoder.decode(-8854512622535982019L)))
                .build()
        }
        // Each call builds a new Retrofit, but its HTTP client comes from
        // TraccarServiceFactory.httpClient rather than from kind 7 or 17.
        8 -> Retrofit.Builder()
            .baseUrl(StringDecoder.decode(-8854512330478205891L))
            .client(TraccarServiceFactory.httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        9 -> TraccarServiceFactory.retrofit.create(TraccarApiService::class.java)
        10 -> Handler(Looper.getMainLooper())
        // Only the whole string is trimmed, so items after a comma keep any spaces around them.
        11 -> StringDecoder.decode(-8854732477616896963L).trim().split(',')
        12 -> false
        13 -> {
            // True while a recent speed sample of at least 0.5 is available
            val elapsed = System.currentTimeMillis() - CarSensorHub.lastUpdateMillis
            // For example, an update 2500 ms old or a lastUpdateMillis of 0 gives false, while an
            // update 1500 ms old with speed 0.6 gives true.
            CarSensorHub.lastUpdateMillis > 0L && elapsed <= 2000L && CarSensorHub.speed >= 0.5f
        }
        14 -> System.currentTimeMillis()
        15 -> Handler(Looper.getMainLooper())
        16 -> Handler(Looper.getMainLooper())
        17 -> {
            val unit = TimeUnit.SECONDS
            OkHttpClient.Builder()
                .connectTimeout(10L, unit)
                .readTimeout(10L, unit)
                .writeTimeout(10L, unit)
                .build()
        }
        19 -> {
            val unit = TimeUnit.SECONDS
            // Redirects are returned to the caller rather than followed, and callTimeout caps the
            // whole call at 15 seconds.
            OkHttpClient.Builder()
                .connectTimeout(5L, unit)
                .readTimeout(10L, unit)
                .callTimeout(15L, unit)
                .followRedirects(false)
                .followSslRedirects(false)
                .build()
        }
        20 -> {
            val unit = TimeUnit.SECONDS
            OkHttpClient.Builder()
                .connectTimeout(10L, unit)
                .readTimeout(10L, unit)
                .callTimeout(20L, unit)
                .build()
        }
        // Monotonic time since boot, unaffected by wall-clock changes, unlike kinds 4, 14 and 22.
        21 -> SystemClock.elapsedRealtime()
        22 -> System.currentTimeMillis()
        else -> Unit
    }
}
