package app.setup

import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resolves a short map link in the background (ClipboardCoordsJob): follows its redirects and
 * returns the address it ends at, where the coordinates usually are.
 */
class ReadClipboardBlock(private val url: String, unused: Any?) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        val client = OkHttpClient.Builder().followRedirects(true).followSslRedirects(true).build()
        client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            return response.request.url.toString()
        }
    }
}
