/*
 * GeoHttpRequest subtype carrying a single Location; its serial name labels it when serialized as
 * the base type.
 */
package org.velneno.hwgps.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("org.velneno.hwgps.model.GeoHttpRequest.JsonGeoData")
data class JsonGeoData(
    val location: Location
) : GeoHttpRequest()
