/*
 * Cache event carrying a StatusUtils sync state; equality and hash defer to that state, and
 * toString appends it after a decoded prefix and closes with a parenthesis.
 */
package app.device.model

import app.status.StatusUtils
import app.strings.StringDecoder

class SyncStateChanged(
    val syncState: StatusUtils,
) : CacheEvent() {
    override fun toString() = "${StringDecoder.decode(-8854700810823023555L)}$syncState)"

    override fun hashCode() = syncState.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SyncStateChanged) return false
        if (syncState != other.syncState) return false
        return true
    }
}
