/*
 * Carries device identity and state fields; only installationUuid and the include list must be
 * non-null.
 */
package org.velneno.hwgps.model

data class DeviceHttpRequest(
    val installationUuid: String,
    val serial: String?,
    val buildNumber: Int?,
    val appBuildNumber: Int?,
    val reboots: Int?,
    val deviceSubDate: String?,
    val mgaDate: String?,
    val include: List<String>
)
