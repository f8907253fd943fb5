/*
 * Holds one value with its owner and timestamp; update() writes only when the given owner is
 * non-null and matches, and clear() resets all three.
 */
package app.device

import app.device.model.TrackedLocation

class StateCache {

    @JvmField
    var owner: String? = null

    @JvmField
    var value: Any? = null

    @JvmField
    var time: Long = 0L

    @Synchronized
    fun update(nowMs: Long, state: TrackedLocation?, ownerSnapshot: String?) {
        if (ownerSnapshot == null || owner != ownerSnapshot) return
        value = state
        time = nowMs
    }

    @Synchronized
    fun clear() {
        owner = null
        value = null
        time = 0L
    }
}
