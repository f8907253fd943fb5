package app.device.model

import app.status.StatusUtils

/** Sync state before the first sync. */
object NeverChecked : StatusUtils(0) {
    override fun toString() = "NeverChecked"
}
