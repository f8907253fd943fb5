package app.overlay

/** FloatingViewTouchListener's gesture flags and its two distance thresholds (pixels). */
class CallbackAdapter(cancelThreshold: Int, dragThreshold: Int) {
    // Kept squared: the listener compares them with the squared distance moved.
    val cancelThreshold = cancelThreshold * cancelThreshold
    val dragThreshold = dragThreshold * dragThreshold
    var longPressed = false
    var dragging = false
    var ignoring = false
}

/** What a move does in FloatingViewTouchListener. */
enum class IntLookupFunction { START_DRAG, DRAGGING, IGNORE, CANCEL_GESTURE }

/** What a release does in FloatingViewTouchListener. */
enum class ToolkitServiceConnection { SAVE_DRAG, SHORT_TAP, LONG_TAP, NONE }
