package app.usb

/**
 * Runs a registered closer once closing has been requested.
 * The closer can be registered late; it then runs as soon as it is registered.
 */
class CloseGuard {
    /**
     * Closing may be requested before or after the closer is registered.
     */
    @Volatile private var closer: (() -> Unit)? = null
    @Volatile private var closed = false
    fun runCloser() { closed = true; runCatching { closer?.invoke() } }
    fun registerCloser(closer: () -> Unit) {
        // Stored before reading closed, so a racing runCloser still sees this closer.
        this.closer = closer
        if (closed) runCatching { closer() }
    }
}
