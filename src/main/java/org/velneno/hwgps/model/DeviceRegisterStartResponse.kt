/*
 * Holds an otp and its expiry in seconds, with Gson key names pinned by SerializedName.
 */
package org.velneno.hwgps.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class DeviceRegisterStartResponse(
    @field:SerializedName("otp") val otp: String,
    @field:SerializedName("expiresInSeconds") val expiresInSeconds: Int
)
