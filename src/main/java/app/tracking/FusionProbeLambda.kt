/*
 * Finds the nearest road for every probe bearing in parallel on the IO dispatcher.
 */
package app.tracking

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun CoroutineScope.fusionProbeLambda(latitude: Double, longitude: Double): List<Pair<Int, RoadPoint?>> =
    RouteTracker.probeBearings.map { i: Int ->
        async(Dispatchers.IO) { i to RouteTracker.nearestRoad(latitude, longitude, i) }
    }.map { d ->
        d.await()
    }
