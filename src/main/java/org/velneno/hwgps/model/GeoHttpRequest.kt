/*
 * Sealed, kotlinx-serializable base type whose body declares no members.
 */
package org.velneno.hwgps.model

import kotlinx.serialization.Serializable

@Serializable
sealed class  GeoHttpRequest {
}
