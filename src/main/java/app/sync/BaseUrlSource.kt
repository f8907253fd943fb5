/*
 * Fetches a JSON manifest and assist files over HTTP(S) from fixed paths under one base URL.
 * prepare downloads and decodes manifest.json, and file downloads one named file and checks its
 * SHA-256 with CompatUtils before returning the bytes. Both go through download, which runs the
 * blocking call on the IO dispatcher, records the request host for describe, and throws
 * DiskAssistException on a non-2xx status.
 */
package app.sync

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Реализует [AssistSource] через [OkHttpClient] для HTTP(S)-эндпоинтов, отдающих
 * ассист-файлы по статическим путям: `<baseUrl>/manifest.json`, `<baseUrl>/<file.name>`.
 */
internal class BaseUrlSource(
	private val sourceId: String,
	private val baseUrl: String,
) : AssistSource {

	/**
	 * All instances share one client, built lazily on first use.
	 */
	private val client: OkHttpClient = defaultClient.value

	// Хост последнего запроса.
	@Volatile
	private var host: String? = null

	override val id: String get() = sourceId

	override fun describe(): String? = host

	override suspend fun prepare(): DiskAssistManifest {
		val bytes = download("manifest.json")
		val text = bytes.decodeToString()
		return DiskAssistManifest.json.decodeFromString(DiskAssistManifest.serializer(), text)
	}

	override suspend fun file(file: DiskAssistFile): ByteArray {
		val bytes = download(file.name)
		CompatUtils.verifySha256(file, bytes)
		return bytes
	}

	private suspend fun download(path: String): ByteArray =
		withContext(Dispatchers.IO) {
			val url = "$baseUrl/$path".toHttpUrl()
			// The host is recorded before the call runs, so describe still reports it when the
			// request fails.
			host = url.host
			val request = Request.Builder()
				.url(url)
				.get()
				.build()
			client.newCall(request).execute().use { response ->
				if (!response.isSuccessful) {
					throw DiskAssistException("$sourceId $path: HTTP ${response.code}")
				}
				response.body?.bytes() ?: throw IOException("$sourceId $path: empty body")
			}
		}

	companion object {
		private val defaultClient: Lazy<OkHttpClient> = lazy { OkHttpClient.Builder().build() }
	}
}
