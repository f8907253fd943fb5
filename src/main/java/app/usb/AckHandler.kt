package app.usb

/** Ack of a time send: hands the result to the handler (kind 0 over BLE, 1 over USB). */
internal class AckHandler(private val onAck: (Boolean) -> Any?, val kind: Int) : (Boolean) -> Unit {
    override fun invoke(acked: Boolean) {
        onAck(acked)
    }
}
