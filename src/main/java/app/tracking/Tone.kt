package app.tracking

/** Colour role of a diagnostics value. */
enum class Tone { DEFAULT, PRIMARY, SECONDARY, ERROR, GOOD, BAD, WARN, NEUTRAL }
