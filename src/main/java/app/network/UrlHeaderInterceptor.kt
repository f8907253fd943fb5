package app.network

import okhttp3.Interceptor
import okhttp3.Response

/** Sends each request's URL in the header named [header] (the tracking server's client, ProviderFactory kind 7). */
class UrlHeaderInterceptor(private val header: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return chain.proceed(request.newBuilder().header(header, request.url.toString()).build())
    }
}
