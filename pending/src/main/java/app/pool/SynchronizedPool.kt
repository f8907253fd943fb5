package app.pool

import app.items.PoolItem

class SynchronizedPool : ObjectPool {

    /**
     * All three overrides hold this lock, so a release's duplicate scan and insert never
     * interleave with a pop or a push.
     */
    val lock: Any

    constructor(maxSize: Int) : super(maxSize) {
        lock = Object()
    }

    override fun pop(): Any? {
        synchronized (lock) {
            return super.pop()
        }
    }

    override fun push(poolItem: PoolItem) {
        synchronized (lock) {
            super.push(poolItem)
        }
    }

    override fun release(instance: Any): Boolean {
        synchronized (lock) {
            return super.release(instance)
        }
    }
}
