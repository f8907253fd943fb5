package app.tracking

/** What one [DropDetector.update] saw: nothing, the link going down, or the link coming back. */
enum class Transition { NONE, WENT_DOWN, CAME_BACK }
