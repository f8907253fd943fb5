package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stands in for the vendor backend's device endpoint and the assist fallback storage:
 *
 * - `POST /v1/device` (DeviceHttpRequest JSON): the server time (epoch seconds) and, as a licence
 *   server's stand-in, a refusal: every serial is unregistered, no subscription is sent, and
 *   neither is the subscribed assist set (ephemeris, offline, almanac).
 * - `GET /assist/manifest.json` and `GET /assist/<name>`: the fallback files it holds, with a
 *   manifest (size, SHA-256, fetch time) computed from them; [tamper] changes a file's bytes
 *   after its manifest entry was made, so its SHA-256 no longer matches.
 * - `GET /ydisk/download?path=/<name>`: the Yandex Disk API's two-step download, a JSON href to
 *   the same file under /assist/.
 */
class DeviceHandler {

    private val gson = Gson()

    /** Every v1/device request body seen, in order. */
    val deviceRequests = CopyOnWriteArrayList<JsonObject>()

    /** Other handlers' parts of the v1/device answer, called with (request, answer) before it goes out. */
    val answerParts = CopyOnWriteArrayList<(request: JsonObject, answer: JsonObject) -> Unit>()

    private class StoredFile(val bytes: ByteArray, val sha256: String, val size: Int, val fetchedAt: String, val anoTo: String?)

    // Fallback files by manifest slot ("online", "offline", "almanac") and by name.
    private val slots = ConcurrentHashMap<String, String>()
    private val files = ConcurrentHashMap<String, StoredFile>()

    /** Holds [bytes] as the fallback file [name] for manifest [slot]. */
    fun putFallbackFile(slot: String, name: String, bytes: ByteArray, fetchedAt: Instant = Instant.now(), anoTo: String? = null) {
        slots[slot] = name
        files[name] = StoredFile(bytes, sha256(bytes), bytes.size, fetchedAt.toString(), anoTo)
    }

    /** Serves [bytes] as file [name] while its manifest entry keeps the old size and SHA-256. */
    fun tamper(name: String, bytes: ByteArray) {
        val old = files.getValue(name)
        files[name] = StoredFile(bytes, old.sha256, old.size, old.fetchedAt, old.anoTo)
    }

    fun serve(session: IHTTPSession): Response? {
        val uri = session.uri.trimEnd('/')
        return when {
            session.method == NanoHTTPD.Method.POST && uri.endsWith("/v1/device") -> device(session)
            session.method == NanoHTTPD.Method.GET && uri.endsWith("/assist/manifest.json") -> json(manifest())
            session.method == NanoHTTPD.Method.GET && uri.contains("/assist/") -> file(uri.substringAfterLast('/'))
            session.method == NanoHTTPD.Method.GET && uri.endsWith("/ydisk/download") -> {
                val path = session.parameters["path"]?.firstOrNull()?.trimStart('/') ?: return notFound()
                val host = session.headers["host"] ?: "127.0.0.1"
                json(JsonObject().apply { addProperty("href", "http://$host/assist/$path") })
            }
            else -> null
        }
    }

    private fun device(session: IHTTPSession): Response {
        val body = HashMap<String, String>()
        session.parseBody(body)
        val request = gson.fromJson(body["postData"].orEmpty(), JsonObject::class.java) ?: JsonObject()
        deviceRequests.add(request)
        val answer = JsonObject()
        answer.addProperty("time", System.currentTimeMillis() / 1000)
        answer.addProperty("registered", false)
        answerParts.forEach { it(request, answer) }
        return json(answer)
    }

    private fun manifest(): JsonObject {
        val entries = JsonObject()
        for ((slot, name) in slots) {
            val f = files[name] ?: continue
            entries.add(slot, JsonObject().apply {
                addProperty("name", name)
                addProperty("sha256", f.sha256)
                addProperty("size", f.size)
                addProperty("fetchedAt", f.fetchedAt)
                if (f.anoTo != null) addProperty("anoTo", f.anoTo)
            })
        }
        return JsonObject().apply {
            addProperty("version", 1)
            addProperty("generatedAt", Instant.now().toString())
            add("files", entries)
        }
    }

    private fun file(name: String): Response {
        val f = files[name] ?: return notFound()
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/octet-stream", f.bytes.inputStream(), f.bytes.size.toLong())
    }

    private fun json(body: JsonObject): Response =
        NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(body))

    private fun notFound(): Response =
        NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "not here")

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
