package app.buffer

import app.device.DiagnosticsManager

/**
 * Predicates on a diagnostics log owner (a module serial), picked by kind: 9 = an operation of the
 * operation queue (sending its logs) may run, 10 = a log may be recorded for it (the current
 * module). Both need the serial's consent.
 */
class LogFormatter(val kind: Int) : (String) -> Boolean {
    override fun invoke(owner: String): Boolean = when (kind) {
        9 -> DiagnosticsManager.isConsented(owner)
        else -> owner == DiagnosticsManager.serialNumber && DiagnosticsManager.isConsented(owner)
    }
}
