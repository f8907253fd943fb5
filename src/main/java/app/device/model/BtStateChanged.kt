/*
 * Cache event carrying a new ConnectionState2; two instances are equal, and hash alike, exactly
 * when their btState values are equal.
 */
package app.device.model

import app.strings.StringDecoder

class BtStateChanged(
    val btState: ConnectionState2,
) : CacheEvent() {
    override fun toString() = "${StringDecoder.decode(-8854700939672042435L)}$btState)"

    override fun hashCode() = btState.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BtStateChanged) return false
        if (btState != other.btState) return false
        return true
    }
}
