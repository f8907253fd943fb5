/*
 * GeoHttpRequest subtype carrying a list of Satellite entries; an empty list serializes as an
 * empty array.
 */
package org.velneno.hwgps.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.device.model.Satellite

@Serializable
@SerialName("org.velneno.hwgps.model.GeoHttpRequest.JsonSatelliteData")
data class JsonSatelliteData(
    val satellites: List<Satellite>
) : GeoHttpRequest()
