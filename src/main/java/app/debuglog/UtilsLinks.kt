package app.debuglog

import app.tracking.LocationTracker

// The two Utils helpers that reach into the screens and the tracker, kept apart from Utils.kt so
// that the base compiles on its own; callers still write Utils.x.

fun Utils.invokeCallback(
    a: Long,
    b: String,
    callback: app.settings.LogLineHandler,
    message: String
) {
    callback.invoke(message)
}

fun Utils.writeTrackerLog(key: Long, checked: String, tag: String, message: String) {
    LocationTracker.writeLog(tag, message)
}
