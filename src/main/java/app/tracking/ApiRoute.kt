package app.tracking

import app.log.Logger
import fi.iki.elonen.NanoHTTPD
import kotlinx.serialization.json.Json
import org.velneno.hwgps.model.GeoHttpRequest

/**
 * The app's HTTP server for a Wi-Fi receiver (NanoHTTPD on [PORT]): the receiver POSTs its fixes,
 * satellites and car data as GeoHttpRequest JSON, and each decoded request goes to [handler].
 * The receiver's real port is not in the tree; [PORT] is this app's choice.
 */
class ApiRoute(private val handler: (GeoHttpRequest) -> Any?) : NanoHTTPD(PORT) {

    override fun serve(session: IHTTPSession): Response {
        if (session.method != Method.POST) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "POST only")
        }
        return try {
            val files = HashMap<String, String>()
            session.parseBody(files)
            val request = json.decodeFromString(GeoHttpRequest.serializer(), files["postData"].orEmpty())
            handler(request)
            newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "OK")
        } catch (e: Exception) {
            Logger.instance.warn("ApiRoute: bad request: %s", e.message)
            newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.message ?: "bad request")
        }
    }

    companion object {
        const val PORT = 15125
        private val json = Json { ignoreUnknownKeys = true }
    }
}
