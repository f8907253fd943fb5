package app.tracking

/** Counters of the local service's v1 requests, kept by StatsInterceptor. */
object RequestStats {
    @Volatile var successCount: Int = 0
    @Volatile var failureCount: Int = 0
    @Volatile var lastFailureReason: String? = null
}
