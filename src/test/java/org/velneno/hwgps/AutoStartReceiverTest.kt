/*
 * Checks that the boot broadcast starts WorkerService only once per process, and that the worker
 * goes foreground with its notification as soon as it is created.
 */
package org.velneno.hwgps

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoStartReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bootBroadcastStartsTheWorkerOncePerProcess() {
        // The flag is process-wide, so an earlier test could already have set it; it is cleared
        // first.
        AutoStartReceiver.started = false
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // Reading nextStartedService takes the intent out of the queue, so the later null check
        // sees only new starts.
        val started = shadowOf(app).nextStartedService
        assertEquals(WorkerService::class.java.name, started.component!!.className)

        // The worker goes foreground with its notification as it is created.
        val worker = Robolectric.buildService(WorkerService::class.java, started).create().get()
        val notification = shadowOf(worker).lastForegroundNotification
        assertNotNull(notification)
        assertEquals("GPS tether", shadowOf(notification).contentTitle)

        // A second broadcast in the same process starts nothing.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
    }
}
