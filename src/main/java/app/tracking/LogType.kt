package app.tracking

/**
 * A kind of log line with its label (CallbackDispatcher kind 7 writes "label value" for each entry
 * of a Map<LogType, String>). The kinds themselves are not in the tree; nothing builds such a map.
 */
enum class LogType(val label: String);
