package app.usb

/** Ack of a subscription or assist part sent in a sync: traced through FlagSetter. */
internal class TraceCallback(private val trace: AssistTrace, private val kind: Int) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        FlagSetter(trace, kind).invoke(ok)
    }
}
