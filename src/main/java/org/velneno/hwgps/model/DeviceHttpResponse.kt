/*
 * Holds a device reply: optional firmware version, three optional strings, optional subscription
 * and a required time.
 */
package org.velneno.hwgps.model

import androidx.annotation.Keep

@Keep
data class DeviceHttpResponse(
    val fwVersion: Version?,
    val ephemeris: String?,
    val offline: String?,
    val almanac: String?,
    val subscription: Subscription?,
    val time: Long,
    val registered: Boolean? = null,
    val logsAllowed: Boolean? = null
)
