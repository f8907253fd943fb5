package app.tracking

/** The point of the nearest-road answer, as the tracker's queries name it. */
typealias GpsPoint = RoadPoint

val RoadPoint.lat: Double get() = latitude
val RoadPoint.lon: Double get() = longitude

/** Nearest road with RouteTracker's default bearing and range. */
fun RouteTracker.requestNearestRoadDefault(lat: Double, lon: Double): RoadPoint? = nearestRoad(lat, lon)

/** The route path of the endpoint (AheadPointQuery's query prefix). */
val EndpointConfig.queryPrefix: String get() = routePath
