package app.preset

/** A named gate preset (e.g. "preset:all"); each subclass keeps one shared instance. */
abstract class Preset(val key: Any)
