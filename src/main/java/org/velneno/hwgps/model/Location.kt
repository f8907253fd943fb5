package org.velneno.hwgps.model

import kotlinx.serialization.Serializable

/** The fix a Wi-Fi module posts in a [JsonGeoData] request. */
@Serializable
data class Location(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val bearing: Float,
    val speed: Float,
    val time: Long,
    val mock: Boolean,
    val distance: Float,
    val index: Int
)
