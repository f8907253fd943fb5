/*
 * Wraps a non-null serial, written by Gson under the key "serial".
 */
package org.velneno.hwgps.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class DeviceRegisterStartRequest(
    @field:SerializedName("serial") val serial: String
)
