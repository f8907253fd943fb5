package org.velneno.hwgps.model

import f.a_2
import r1.b_2

/**
 * The request carries only the serial, which can never be null.
 */
@a_2
data class DeviceRegisterStartRequest(
    @field:b_2("serial") val serial: String
)
