/*
 * kotlinx-serializable record of a serial, a date string and a sign value.
 */
package org.velneno.hwgps.model

import kotlinx.serialization.Serializable

@Serializable
data class Subscription(
    val serial: String,
    val date: String,
    val sign: String
)
