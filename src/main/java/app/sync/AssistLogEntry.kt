package app.sync

// One assist fetch: its source, outcome and the parts it got and skipped.
class AssistLogEntry(
    val src: String,
    val timestamp: Long,
    val outcome: String,
    val got: List<String>,
    val skipped: List<String>,
    val waitMillis: Long?,
    val detail: String?,
)
