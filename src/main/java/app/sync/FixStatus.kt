package app.sync

import android.os.SystemClock
import app.gnss.FixMode

// Latest GPS fix state, read when deciding how to send assist data.
@Volatile var hasFix = false
@Volatile var fixType = FixMode.NO
@Volatile var hAccuracy = Float.MAX_VALUE
@Volatile var vAccuracy = Float.MAX_VALUE
@Volatile var fixTime = 0L

// A 3D fix no older than 3 s with a horizontal accuracy of at most 10.
fun isFixFresh(): Boolean {
    // A negative age, from a fixTime ahead of the clock, counts as not fresh.
    val age = SystemClock.elapsedRealtime() - fixTime
    return age in 0L..3000L && hasFix && fixType == FixMode.D3 && hAccuracy <= 10f
}

// The names the fix path (DeviceMessageHandler) writes them under.
object FixStatus {
    var updatedAt: Long by ::fixTime
    var mock: Boolean by ::hasFix
    var accuracy: Float by ::hAccuracy
    var source: FixMode by ::fixType
    // The fix speed; AssistFeeder reads it as vAccuracy when it checks for standing still.
    var speed: Float by ::vAccuracy
}
