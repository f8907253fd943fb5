package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * Stands in for the vendor backend's registration start (the activation card's QR code):
 * `POST /v1/app/device/register_start` ({"serial"}) issues a one-time code for a well-formed serial
 * ({"otp", "expiresInSeconds"}); a malformed or missing serial gets 400 {"code": "INVALID_SERIAL"}.
 * As a licence server's stand-in it registers nothing, so v1/device still refuses the serial.
 */
class RegisterStartHandler(private val ttlSeconds: Int = 300) {

    private val gson = Gson()
    private val random = SecureRandom()

    /** Codes issued: otp -> serial. */
    val issued = ConcurrentHashMap<String, String>()

    fun serve(session: IHTTPSession): Response? {
        if (session.method != NanoHTTPD.Method.POST || !session.uri.trimEnd('/').endsWith("/v1/app/device/register_start")) return null
        val body = HashMap<String, String>()
        session.parseBody(body)
        val request = gson.fromJson(body["postData"].orEmpty(), JsonObject::class.java) ?: JsonObject()
        val serial = request.get("serial")?.takeIf { !it.isJsonNull }?.asString
        if (serial == null || !serial.matches(Regex("[A-Za-z0-9_-]{4,64}"))) {
            return answer(Response.Status.BAD_REQUEST, JsonObject().apply { addProperty("code", "INVALID_SERIAL") })
        }
        val otp = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
        issued[otp] = serial
        return answer(Response.Status.OK, JsonObject().apply {
            addProperty("otp", otp)
            addProperty("expiresInSeconds", ttlSeconds)
        })
    }

    private fun answer(status: Response.Status, body: JsonObject): Response =
        NanoHTTPD.newFixedLengthResponse(status, "application/json", gson.toJson(body))
}
