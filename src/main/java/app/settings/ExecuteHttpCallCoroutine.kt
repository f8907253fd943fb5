/*
 * Runs an OkHttp call with blocking execute on the calling thread.
 */
package app.settings

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal suspend fun executeHttpCall(client: OkHttpClient, request: Request): Response = client.newCall(request).execute()
