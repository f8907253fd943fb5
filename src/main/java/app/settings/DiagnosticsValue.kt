/*
 * Pairs a display text with a tone for one diagnostics value.
 */
package app.settings

import app.tracking.Tone

data class DiagnosticsValue(val text: String, val tone: Tone)
