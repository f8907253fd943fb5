/*
 * Registration reply; device, user and message are optional and may be null.
 */
package org.velneno.hwgps.network

data class TraccarRegisterSuccessResponse(
    val success: Boolean,
    val device: DeviceInfo? = null,
    val user: UserInfo? = null,
    val message: String? = null
)
