/*
 * Checks what the update code reports when its server cannot be reached. Before each test, the
 * base URL preference points at a loopback port with no listener. NoOpEvent is also dispatched for
 * the APP and FIRMWARE categories, so FirmwareUpdater state left by an earlier test does not carry
 * over. After startUpdate the app check finishes in the background. The test therefore polls
 * getState() until appCheck becomes an ErrorState, then passes that state through
 * StatusUtils.buildUpdateModel to get the card text.
 */
package app.network

import android.content.Context
import app.setup.DeviceHelper
import app.status.StatusUtils
import app.tracking.AppContextHolder
import app.tracking.ErrorState
import app.tracking.FirmwareUpdater
import app.tracking.FusionInstallChecker
import app.tracking.FusionInstallState
import app.tracking.UpdateSource
import kotlinx.coroutines.runBlocking
import model.Category
import model.ErrorReason
import model.NoOpEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What the update side makes of a server it cannot reach. */
@RunWith(RobolectricTestRunner::class)
class UpdateServerErrorsTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun pointNowhere() {
        AppContextHolder.context = app
        DeviceHelper.putPrefString(app, ApiProvider.KEY_BASE_URL, "http://127.0.0.1:9/")
        FirmwareUpdater.dispatchEvent(Category.APP, NoOpEvent)
        FirmwareUpdater.dispatchEvent(Category.FIRMWARE, NoOpEvent)
    }

    @Test
    fun unreachableServerShowsTheFailedCheckOnTheUpdateCard() {
        FirmwareUpdater.startUpdate(app, null, UpdateSource.MANUAL)
        val end = System.currentTimeMillis() + 10_000L
        // Polls every 20 ms for up to 10 seconds. If no ErrorState appears by the deadline, the
        // cast two lines below fails the test.
        while (FirmwareUpdater.getState().appCheck !is ErrorState && System.currentTimeMillis() < end) Thread.sleep(20)
        val state = FirmwareUpdater.getState()
        // A failed connection is expected to give ErrorReason.NETWORK. The card's title and
        // subtitle are then built from this state.
        assertEquals(ErrorReason.NETWORK, (state.appCheck as ErrorState).reason)
        val card = StatusUtils.buildUpdateModel(state)
        assertEquals("Не удалось проверить обновления приложения", card.title)
        assertEquals("Причина: нет соединения с сервером обновлений", card.subtitle)
    }

    @Test
    fun unreachableServerLeavesTheFusionCheckUnreachable() = runBlocking {
        // fetchState is a suspend call, so runBlocking supplies the scope. With the same
        // unreachable URL it must return the ServerUnreachable object itself.
        assertSame(FusionInstallState.ServerUnreachable, FusionInstallChecker.fetchState(app))
    }
}
