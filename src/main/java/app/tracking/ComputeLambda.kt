package app.tracking

import kotlinx.coroutines.CoroutineScope

// Coroutine body that asks RouteTracker for the point of the given coordinates with its defaults.
internal class ComputeLambda(
    private val lat: Double,
    private val lon: Double,
) : suspend (CoroutineScope) -> RoadPoint? {

    /**
     * scope is not used. The call runs on whatever dispatcher the caller supplies.
     */
    override suspend fun invoke(scope: CoroutineScope): RoadPoint? =
        RouteTracker.nearestRoad(lat, lon)
}
