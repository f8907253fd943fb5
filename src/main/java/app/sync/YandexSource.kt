/*
 * Fetches the manifest and assist files from a public cloud folder in two requests per file. The
 * configured download-link endpoint is called with the folder key and the file path as query
 * parameters, and the href from its JSON reply is then downloaded directly. Both URLs come from
 * assistSetting with defaults. HostTrackingListener on the client overwrites host at each call
 * start and DNS lookup, so describe returns the last host contacted, which after a download is the
 * host from href.
 */
package app.sync

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

internal class YandexSource : AssistSource {

	// Публичная папка на Яндекс.Диске.
	private val publicUrl = assistSetting("assist_ydisk_public_url", "https://yadi.sk/d/PUBLIC_FOLDER_KEY")

	// The Disk API's download-link endpoint; a setting too, so runs can point it elsewhere.
	private val apiEndpoint = assistSetting("assist_ydisk_api_url", "https://cloud-api.yandex.net/v1/disk/public/resources/download")

	/**
	 * newBuilder reuses the shared client's configuration and adds only the listener.
	 */
	private val client: OkHttpClient = defaultClient.value.newBuilder()
		.eventListener(HostTrackingListener(this))
		.build()

	private val sourceId = "ydisk"

	// Хост последнего запроса; обновляется [HostTrackingListener].
	@Volatile
	internal var host: String? = null

	override val id: String get() = sourceId

	override fun describe(): String? = host

	override suspend fun prepare(): DiskAssistManifest {
		val bytes = download("/manifest.json")
		val text = bytes.decodeToString()
		return DiskAssistManifest.json.decodeFromString(DiskAssistManifest.serializer(), text)
	}

	override suspend fun file(file: DiskAssistFile): ByteArray {
		// The path is relative to the folder root and starts with a slash.
		val bytes = download("/${file.name}")
		CompatUtils.verifySha256(file, bytes)
		return bytes
	}

	private suspend fun download(path: String): ByteArray =
		withContext(Dispatchers.IO) {
			val apiUrl = apiEndpoint.toHttpUrl()
				.newBuilder()
				.addQueryParameter("public_key", publicUrl)
				.addQueryParameter("path", path)
				.build()
			val apiRequest = Request.Builder()
				.url(apiUrl)
				.get()
				.build()
			// A non-2xx status gives DiskAssistException, and a missing body or href gives
			// IOException; use closes the response in every case.
			val href = client.newCall(apiRequest).execute().use { response ->
				if (!response.isSuccessful) {
					throw DiskAssistException("cloud-api $path: HTTP ${response.code}")
				}
				val body = response.body?.string()
					?: throw IOException("cloud-api $path: empty body")
				// Parsing throws if the body is not valid JSON, and jsonObject throws if it is not
				// an object.
				val element = Json.parseToJsonElement(body)
				(element.jsonObject["href"] ?: throw IOException("cloud-api $path: no href"))
					.jsonPrimitive.content
			}
			val direct = Request.Builder()
				.url(href)
				.get()
				.build()
			client.newCall(direct).execute().use { response ->
				if (!response.isSuccessful) {
					throw DiskAssistException("download $path: HTTP ${response.code}")
				}
				response.body?.bytes() ?: throw IOException("download $path: empty body")
			}
		}

	companion object {
		private val defaultClient: Lazy<OkHttpClient> = lazy { OkHttpClient.Builder().build() }
	}
}
