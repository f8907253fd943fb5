package app.pool

import app.items.PoolItem

/**
 * A simple non-synchronized pool of objects.
 */
open class ObjectPool {

    val items: Array<Any?>
    /**
     * Count of pooled items: slots 0 until size hold them, and the rest are null.
     */
    var size: Int = 0

    /**
     * Creates a new pool with a default capacity of 256.
     */
    constructor() {
        items = arrayOfNulls<Any?>(256)
    }

    /**
     * maxSize fixes the capacity; zero or a negative value throws.
     */
    constructor(maxSize: Int) {
        if (maxSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        } else {
            items = arrayOfNulls<Any?>(maxSize)
        }
    }

    // Used by derived classes to synchronize the methods.
    open fun pop(): Any? {
        // Last in, first out: returns the most recently stored item, or null when empty.
        if (size > 0) {
            val lastIndex: Int = size - 1
            val instance: Any = items.get(lastIndex) as Any

            // Clear the slot so the pool keeps no reference to a handed-out object.
            items[lastIndex] = null
            size--
            return instance
        } else {
            return null
        }
    }

    open fun push(poolItem: PoolItem): Unit {
        // When full, the item is dropped without notice.
        if (size<items.size) {
            items[size] = poolItem
            size += 1
        } else {
            // Discard item
        }
    }

    // Used by derived classes to synchronize the methods.
    open fun release(instance: Any): Boolean {
        // Check that the instance is not already in the pool
        for (i: Int in 0..<size) {
            // Identity comparison: an equal but distinct object is still accepted.
            if (items[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }

        if (size<items.size) {
            items[size] = instance
            size += 1
            return true
        }
        // Pool is full, so the instance is not stored.
        return false
    }

}
