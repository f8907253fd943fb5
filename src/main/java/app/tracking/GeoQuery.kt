/*
 * Looks up the nearest road point to the given coordinates through RouteTracker.
 */
package app.tracking

class GeoQuery(private val lat: Double, private val lon: Double) {
    suspend operator fun invoke(): GpsPoint? =
        RouteTracker.requestNearestRoadDefault(lat, lon)
}
