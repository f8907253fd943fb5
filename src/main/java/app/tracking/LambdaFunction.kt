package app.tracking

import app.log.Logger

/**
 * Small callbacks by kind: 16 writes a byte as two hex digits; the others are the ack callbacks of
 * the config reads a session queues (10 after a sync's feed, 11 after a fallback feed, 12/13 and
 * 20/19 after a deferred assist send over BLE/USB, 14 the config probe), which log the result.
 */
class LambdaFunction<in P, out R>(val kind: Int) : (P) -> R {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: P): R = when (kind) {
        16 -> "%02x".format(value as Byte)
        else -> {
            Logger.instance.debug("config read (%d): ack=%s", kind, value)
            Unit
        }
    } as R
}
