package app.device.model

/** Events a device session posts to the service and the screens that collect them. */
sealed class CacheEvent

/** The session's cached device state was dropped (link lost or too many failures). */
object CacheCleared : CacheEvent() {
    override fun toString() = "CacheCleared"
}

/** The device link was reset; listeners drop the device config they hold. */
object FrameBuffer : CacheEvent() {
    override fun toString() = "FrameBuffer"
}
