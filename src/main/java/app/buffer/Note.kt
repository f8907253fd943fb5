package app.buffer

/** What a silence-watch tick (PollTask 1) has to report: nothing, silence began, or events came back. */
enum class Note {
    NONE,
    SILENT,
    EVENTS_BACK,
}
