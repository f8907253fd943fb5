package app.device.model

import app.status.StatusUtils

/** The last sync could not run for want of internet, at [failedAt]. */
data class IdleStatus(val failedAt: Long) : StatusUtils(0)
