package app.sync

// One assist fetch: its source, outcome and the parts it got and skipped.
class AssistLogEntry(
    val src: String,
    val took: Long,
    val outcome: String,
    val got: List<String>,
    val skipped: List<String>,
    val age: Long?,
    val at: String?,
)
