package app.settings

import app.tracking.Tone

/** A diagnostics text and the tone it is shown in. */
data class DiagVerdict(val text: String, val tone: Tone)
