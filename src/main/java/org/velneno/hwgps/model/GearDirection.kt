package org.velneno.hwgps.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The car data a module posts (GeoHttpRequest.CarData on the wire): the car's speed. */
@Serializable
@SerialName("org.velneno.hwgps.model.GeoHttpRequest.CarData")
data class GearDirection(
    val speed: Int
) : GeoHttpRequest()
