package server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stands in for the vendor backend's update side. It holds versions of products ([publish]); a
 * product is named the way the app names it in its requests (the v1/device `include` items, the
 * release-notes `type`), e.g. "fusion".
 *
 * - v1/device ([addTo], for DeviceHandler's answer): the newest held version of the first
 *   `include` item that has one, as `fwVersion`, when its code is above the request's
 *   `buildNumber` (the module's firmware), else its `appBuildNumber` (the app); with neither, any.
 * - `GET v1/release-notes?type=&track=&fromBuild=`: {"notes": [...]} of the versions of `type`
 *   above fromBuild, newest first.
 * - `GET <filename>` of a held version: its bytes (the firmware / APK download); [downloads]
 *   keeps the names fetched.
 */
class UpdateHandler {

    class Held(val product: String, val version: String, val code: Int, val filename: String, val notes: String, val bytes: ByteArray)

    private val gson = Gson()

    val held = CopyOnWriteArrayList<Held>()

    val downloads = CopyOnWriteArrayList<String>()

    /** Holds [bytes] as [product] version [version] (build [code]), served as fw/<product>-<code>.bin. */
    fun publish(product: String, version: String, code: Int, bytes: ByteArray, notes: String = ""): Held =
        Held(product, version, code, "fw/$product-$code.bin", notes, bytes).also { held.add(it) }

    /** Adds `fwVersion` to the v1/device [answer] for [request], when a newer version is held. */
    fun addTo(request: JsonObject, answer: JsonObject) {
        val include = request.getAsJsonArray("include")?.mapNotNull { it.takeIf { e -> !e.isJsonNull }?.asString }.orEmpty()
        val product = include.firstOrNull { p -> held.any { it.product == p } } ?: return
        val installed = request.int("buildNumber") ?: request.int("appBuildNumber") ?: Int.MIN_VALUE
        val newest = held.filter { it.product == product }.maxByOrNull { it.code } ?: return
        if (newest.code <= installed) return
        answer.add("fwVersion", JsonObject().apply {
            addProperty("version", newest.version)
            addProperty("code", newest.code)
            addProperty("filename", newest.filename)
        })
    }

    fun serve(session: IHTTPSession): Response? {
        if (session.method != NanoHTTPD.Method.GET) return null
        val uri = session.uri
        if (uri.trimEnd('/').endsWith("/v1/release-notes")) {
            val type = session.parameters["type"]?.firstOrNull()
            val from = session.parameters["fromBuild"]?.firstOrNull()?.toIntOrNull() ?: Int.MIN_VALUE
            val notes = JsonArray()
            held.filter { it.product == type && it.code > from }.sortedByDescending { it.code }.forEach {
                notes.add(JsonObject().apply {
                    addProperty("version", it.version)
                    addProperty("code", it.code)
                    addProperty("notes", it.notes)
                })
            }
            return json(JsonObject().apply { add("notes", notes) })
        }
        val file = held.firstOrNull { uri.trimStart('/').endsWith(it.filename) } ?: return null
        downloads.add(file.filename)
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/octet-stream", file.bytes.inputStream(), file.bytes.size.toLong())
    }

    private fun JsonObject.int(name: String): Int? = get(name)?.takeIf { !it.isJsonNull }?.asInt

    private fun json(body: JsonObject): Response =
        NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(body))
}
