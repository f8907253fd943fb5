/*
 * One release entry: a version string, an integer code and note text.
 */
package org.velneno.hwgps.model

data class ReleaseNoteItem(
    val version: String,
    val code: Int,
    val notes: String
)
