package app.tracking

import app.buffer.HeadingTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** While the find-me spoof mode lasts, queues the car speed once a second (at most 10 minutes of it). */
class SpeedSampler {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive && LocationTracker.isSpoofMode) {
            synchronized(LocationTracker.sampleQueue) {
                LocationTracker.sampleQueue.add(System.currentTimeMillis() to HeadingTracker.lastSpeed)
                if (LocationTracker.sampleQueue.size > 600) LocationTracker.sampleQueue.removeAt(0)
            }
            delay(1000)
        }
    }
}
