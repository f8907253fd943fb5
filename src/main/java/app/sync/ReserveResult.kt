package app.sync

import app.device.AssistData

/** A fallback fetch: the assist data got, and whether a source settled the question. */
class ReserveResult(
    val data: AssistData?,
    val attempted: Boolean,
)
