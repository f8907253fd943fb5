/*
 * Registration check result; every field but registered is optional and may be null.
 */
package org.velneno.hwgps.network

data class TraccarCheckResponse(
    val registered: Boolean,
    val deviceId: Int? = null,
    val deviceName: String? = null,
    val serial: String? = null,
    val disabled: Boolean? = null
)
