/*
 * Serializable satellite entry with an identifier, a status string and an integer strength.
 */
package app.device.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("org.velneno.hwgps.model.GeoHttpRequest.Satellite")
data class Satellite(
    val id: String,
    val status: String,
    val strength: Int
)
