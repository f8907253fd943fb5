/*
 * Carries a RejectReason as a StatusUtils value constructed with argument 0.
 */
package app.tracking

import app.status.StatusUtils

data class Rejected(val reason: RejectReason) : StatusUtils(0)
