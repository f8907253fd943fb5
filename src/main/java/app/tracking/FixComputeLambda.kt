/*
 * Suspending function object that looks up the road point for fixed coordinates off the caller's
 * thread.
 */
package app.tracking

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs ComputeLambda on the IO dispatcher.
internal class FixComputeLambda(
    private val lat: Double,
    private val lon: Double,
) : suspend (CoroutineScope) -> RoadPoint? {

    /**
     * ComputeLambda runs on IO, and its possibly null result is returned.
     */
    override suspend fun invoke(scope: CoroutineScope): RoadPoint? =
        withContext(Dispatchers.IO, ComputeLambda(lat, lon))
}
