package app.tracking

/**
 * The routing server in use: base URL and the paths of its match, nearest and route services.
 * authEnabled adds the service's auth header to every request.
 */
data class EndpointConfig(
    val mode: String,
    val baseUrl: String,
    val matchPath: String,
    val nearestPath: String,
    val routePath: String,
    val serviceName: String,
    val authEnabled: Boolean
)
