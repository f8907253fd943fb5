/*
 * Wraps release entries; the list is nullable, so readers must handle null.
 */
package org.velneno.hwgps.model

data class ReleaseNotesResponse(
    val notes: List<ReleaseNoteItem>?
)
