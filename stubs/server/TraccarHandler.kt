package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Stands in for the tracking server (Traccar with the registration extension TraccarApiService
 * calls):
 *
 * - `GET /api/register?serial=`: a new serial becomes a device, 201 {"success", "device", "message"};
 *   a serial it has already gets 409 {"success": false, "error"}; a blank one 400.
 * - `GET /api/register/check?serial=`: {"registered", "deviceId", "deviceName", "serial"}.
 * - a position report, OsmAnd style (`id`, `lat`, `lon`, ... as query parameters, any path): kept
 *   in [positions] for a registered id (200), else 400.
 */
class TraccarHandler {

    private val gson = Gson()
    private val nextId = AtomicInteger(1)

    /** Registered serials and their device ids. */
    val devices = ConcurrentHashMap<String, Int>()

    /** The query parameters of each position report taken, in order. */
    val positions = CopyOnWriteArrayList<Map<String, String>>()

    fun serve(session: IHTTPSession): Response? {
        val uri = session.uri.trimEnd('/')
        val serial = session.parameters["serial"]?.firstOrNull()?.trim()
        return when {
            uri.endsWith("/api/register/check") -> {
                val id = serial?.let { devices[it] }
                json(Response.Status.OK, JsonObject().apply {
                    addProperty("registered", id != null)
                    if (id != null) {
                        addProperty("deviceId", id)
                        addProperty("deviceName", serial)
                        addProperty("serial", serial)
                    }
                })
            }
            uri.endsWith("/api/register") -> when {
                serial.isNullOrEmpty() -> error(Response.Status.BAD_REQUEST, "serial is required")
                devices.containsKey(serial) -> error(Response.Status.CONFLICT, "device $serial exists")
                else -> {
                    val id = nextId.getAndIncrement()
                    devices[serial] = id
                    json(Response.Status.CREATED, JsonObject().apply {
                        addProperty("success", true)
                        add("device", JsonObject().apply {
                            addProperty("id", id)
                            addProperty("uniqueId", serial)
                            addProperty("name", serial)
                        })
                        addProperty("message", "device $serial registered")
                    })
                }
            }
            session.parameters.containsKey("id") && session.parameters.containsKey("lat") -> {
                val params = session.parameters.mapValues { it.value.firstOrNull().orEmpty() }
                if (!devices.containsKey(params["id"])) return error(Response.Status.BAD_REQUEST, "unknown device")
                positions.add(params)
                NanoHTTPD.newFixedLengthResponse(Response.Status.OK, NanoHTTPD.MIME_PLAINTEXT, "")
            }
            else -> null
        }
    }

    private fun error(status: Response.Status, message: String): Response =
        json(status, JsonObject().apply {
            addProperty("success", false)
            addProperty("error", message)
        })

    private fun json(status: Response.Status, body: JsonObject): Response =
        NanoHTTPD.newFixedLengthResponse(status, "application/json", gson.toJson(body))
}
