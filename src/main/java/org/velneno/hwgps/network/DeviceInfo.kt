/*
 * Device record carried in a successful registration reply.
 */
package org.velneno.hwgps.network

data class DeviceInfo(
    val id: Int,
    val uniqueId: String,
    val name: String
)
