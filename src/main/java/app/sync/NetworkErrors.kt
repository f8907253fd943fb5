package app.sync

/** Failure kinds of a server request. */
object NetworkErrors {
    /** A timeout or I/O failure without an HTTP answer: the network, not the request, failed. */
    fun isTransient(e: Throwable): Boolean = PlanUtils.isRetryable(e)
}
