package app.device.model

import app.status.StatusUtils

/** The last sync succeeded at [checkedAt]. */
data class SyncedStatus(val checkedAt: Long) : StatusUtils(0)
