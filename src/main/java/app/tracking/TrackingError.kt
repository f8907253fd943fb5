package app.tracking

/** Text of a routing error as the tracker reports it. */
object TrackingError {
    fun format(message: String, cause: Throwable?): String =
        if (cause == null) message else "$message: ${cause.message ?: cause.javaClass.simpleName}"
}
