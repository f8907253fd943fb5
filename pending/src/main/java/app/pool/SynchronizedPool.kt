package app.pool

class SynchronizedPool : ObjectPool {

    /**
     * Both overrides hold this lock, so a release's duplicate scan and insert never interleave
     * with a pop.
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

    override fun release(instance: Any): Boolean {
        synchronized (lock) {
            return super.release(instance)
        }
    }
}
