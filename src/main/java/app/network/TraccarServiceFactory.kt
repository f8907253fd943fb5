package app.network

import app.buffer.ProviderFactory
import okhttp3.OkHttpClient
import org.velneno.hwgps.network.TraccarApiService
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The tracking server's client: the OkHttp client, the Retrofit for the default server and its
 * TraccarApiService are ProviderFactory kinds 7, 8 and 9, built once on first use.
 */
object TraccarServiceFactory {
    val httpClient: OkHttpClient by lazy { ProviderFactory(7)() as OkHttpClient }

    val retrofit: Retrofit by lazy { ProviderFactory(8)() as Retrofit }

    val service: TraccarApiService by lazy { ProviderFactory(9)() as TraccarApiService }

    /** A TraccarApiService for the server at [url] (the user's setting), over [httpClient]. */
    fun createTraccarService(url: String): TraccarApiService = Retrofit.Builder()
        .baseUrl(url)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(TraccarApiService::class.java)
}
