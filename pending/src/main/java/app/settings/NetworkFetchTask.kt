package app.settings

import coroutines.CoroutineLauncher
import okhttp3.OkHttpClient
import okhttp3.Request
import scheduling.IoDispatcher

suspend fun fetchNetworkTask(client: OkHttpClient, request: Request) {
    try {
        // Any failure, including a network error, is printed and swallowed, so the caller never
        // sees it.
        CoroutineLauncher.withContext(IoDispatcher) {
            httpRequestCall(client, request)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
