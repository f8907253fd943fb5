package org.velneno.hwgps.model

import f.a_2
import r1.b_2

/**
 * Both fields are required; neither otp nor expiresInSeconds may be null.
 */
@a_2
data class DeviceRegisterStartResponse(
    @field:b_2("otp") val otp: String,
    @field:b_2("expiresInSeconds") val expiresInSeconds: Int
)
