package app.settings

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * execute() blocks the calling thread until the response arrives, so callers must run this off the
 * main thread.
 */
suspend fun httpRequestCall(client: OkHttpClient, request: Request): Response {
    return client.newCall(request).execute()
}
