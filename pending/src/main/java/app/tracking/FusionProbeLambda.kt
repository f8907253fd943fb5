package app.tracking

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Probes start concurrently on IO; results keep CARDINAL_DEGREES order.
 */
suspend fun CoroutineScope.fusionProbeLambda(latitude: Double, longitude: Double): List<Pair<Int, GpsPoint>> =
    CalibRepository.CARDINAL_DEGREES.map { i: Int ->
        async(Dispatchers.IO) { drStatusPairLambda(i, latitude, longitude) }
    }.map { d ->
        d.await()
    }
