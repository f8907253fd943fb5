package server

import com.google.gson.Gson
import com.google.gson.JsonArray
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stands in for the vendor backend's uploads:
 *
 * - `POST v1/hw_logs/{serial}` (multipart, part "file"): the file is kept in [logs] under the serial.
 * - `POST v1/ins/sensorData` (a JSON array of samples): each sample kept in [samples].
 */
class UploadHandler {

    private val gson = Gson()

    /** The log files received, per serial. */
    val logs = ConcurrentHashMap<String, CopyOnWriteArrayList<ByteArray>>()

    /** The sensor samples received, as JSON texts. */
    val samples = CopyOnWriteArrayList<String>()

    fun serve(session: IHTTPSession): Response? {
        if (session.method != NanoHTTPD.Method.POST) return null
        val uri = session.uri.trimEnd('/')
        return when {
            uri.contains("/v1/hw_logs/") -> {
                val serial = uri.substringAfterLast('/')
                val files = HashMap<String, String>()
                session.parseBody(files)
                val path = files["file"] ?: return text(Response.Status.BAD_REQUEST, "no file part")
                logs.getOrPut(serial) { CopyOnWriteArrayList() }.add(File(path).readBytes())
                text(Response.Status.OK, "")
            }
            uri.endsWith("/v1/ins/sensorData") -> {
                val body = HashMap<String, String>()
                session.parseBody(body)
                val array = runCatching { gson.fromJson(body["postData"].orEmpty(), JsonArray::class.java) }.getOrNull()
                    ?: return text(Response.Status.BAD_REQUEST, "not a JSON array")
                array.forEach { samples.add(gson.toJson(it)) }
                text(Response.Status.OK, "")
            }
            else -> null
        }
    }

    private fun text(status: Response.Status, body: String): Response =
        NanoHTTPD.newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, body)
}
