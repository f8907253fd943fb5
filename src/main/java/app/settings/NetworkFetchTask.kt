package app.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun fetchNetworkTask(client: OkHttpClient, request: Request) {
    try {
        // Any failure, including a network error, is printed and swallowed, so the caller never
        // sees it.
        withContext(Dispatchers.IO) {
            httpRequestCall(client, request).close()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
