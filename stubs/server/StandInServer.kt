package server

import fi.iki.elonen.NanoHTTPD
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stands in for the servers the app calls (the vendor backend, the assist fallback storage, and
 * whatever other parts register: OSRM, the phone companion, ...): one local NanoHTTPD on
 * 127.0.0.1 that hands each request to the registered handlers in order; the first answer that is
 * not null is sent, else 404. Port 0 takes a free port ([port] tells which).
 *
 * Handlers are registered with [register]: `server.register(handler::serve)` for any
 * `fun serve(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response?` (null = not mine).
 */
class StandInServer(port: Int = 0) : NanoHTTPD("127.0.0.1", port) {

    fun interface Handler {
        fun serve(session: IHTTPSession): Response?
    }

    private val handlers = CopyOnWriteArrayList<Handler>()

    fun register(handler: Handler): StandInServer {
        handlers.add(handler)
        return this
    }

    /** The port it listens on, once started. */
    val port: Int get() = listeningPort

    /** http://127.0.0.1:port/ */
    val baseUrl: String get() = "http://127.0.0.1:$listeningPort/"

    override fun serve(session: IHTTPSession): Response {
        for (handler in handlers) {
            try {
                handler.serve(session)?.let { return it }
            } catch (e: Exception) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString())
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no handler for ${session.uri}")
    }

    fun startServer(): StandInServer {
        start(SOCKET_READ_TIMEOUT, false)
        return this
    }

    companion object {
        /**
         * Runs the stand-in until the process is stopped:
         * `main [port] [assist=DIR] [version=PRODUCT:CODE:FILE[:NOTES]]... [phone=LAT,LON] [handler class]...`,
         * on port 8090 by default, with DeviceHandler (refusing every licence; from DIR the fallback
         * files `online.*`, `offline.*`, `almanac.*`), the phone companion's evidence holding a GPS
         * fix at LAT,LON, and each named handler class (one with a no-argument constructor and a
         * serve(session) method).
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toIntOrNull() ?: 8090
            val server = StandInServer(port)
            val device = DeviceHandler()
            server.register(device::serve)
            val update = UpdateHandler().also { device.answerParts.add(it::addTo); server.register(it::serve) }
            server.register(TraccarHandler()::serve).register(UploadHandler()::serve).register(RegisterStartHandler()::serve)
            for (arg in args.drop(if (args.firstOrNull()?.toIntOrNull() != null) 1 else 0)) {
                when {
                    arg.startsWith("assist=") -> java.io.File(arg.removePrefix("assist=")).listFiles()?.filter { '.' in it.name }
                        ?.forEach { f -> device.putFallbackFile(f.name.substringBefore('.'), f.name, f.readBytes()) }
                    arg.startsWith("phone=") -> arg.removePrefix("phone=").split(',').let { (lat, lon) ->
                        server.register(PhoneEvidenceHandler().apply { addFix("gps", lat.toDouble(), lon.toDouble(), 10.0) }::serve)
                    }
                    arg.startsWith("version=") -> arg.removePrefix("version=").split(':', limit = 4)
                        .let { update.publish(it[0], it[1], it[1].toInt(), java.io.File(it[2]).readBytes(), it.getOrElse(3) { "" }) }
                    else -> {
                        // Extra handlers named on the command line: a class with a no-argument constructor.
                        val handler = Class.forName(arg).getDeclaredConstructor().newInstance()
                        val serve = handler.javaClass.getMethod("serve", IHTTPSession::class.java)
                        server.register { session -> serve.invoke(handler, session) as Response? }
                    }
                }
            }
            server.startServer()
            println("stand-in server on ${server.baseUrl} (v1/device, assist/)")
            Thread.currentThread().join()
        }
    }
}
