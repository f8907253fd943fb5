/*
 * Error reply with a message; success defaults to false.
 */
package org.velneno.hwgps.network

data class TraccarErrorResponse(
    val success: Boolean = false,
    val error: String
)
