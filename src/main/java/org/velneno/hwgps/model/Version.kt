/*
 * One app build from the update source, with optional release messages.
 */
package org.velneno.hwgps.model

data class Version(
    val version: String,
    val code: Int,
    val filename: String,
    val messages: List<String>? = null
)
