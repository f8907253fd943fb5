/*
 * Pins down ActivationFlow's pure functions. resolveState picks the next ActivationState from the
 * current one and six inputs. buildStatusScreen turns a state and an ActivationUiContext into the
 * button action, chip text and comment. createRegistration checks its arguments. The resolve
 * helper defaults to rendered, fix and internet true, charger and stored false, and subscription
 * null, so each assertion names only the inputs it changes. assertSame is used because these
 * states must come back as the very same instances.
 */
package app.ui.activation

import app.connection.ConnectionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

class ActivationFlowTest {

    private fun resolve(
        current: ActivationState,
        rendered: Boolean = true,
        charger: Boolean = false,
        fix: Boolean = true,
        internet: Boolean = true,
        stored: Boolean = false,
        subscription: Boolean? = null,
    ) = ActivationFlow.resolveState(current, rendered, charger, fix, internet, stored, subscription)

    @Test
    fun inputsChooseIdleQrOrActivated() {
        // Without a rendered screen the result is IdleState even when the QR is showing, and
        // without internet an idle state stays idle.
        assertSame(IdleState, resolve(ShowingQrState, rendered = false))
        assertSame(IdleState, resolve(IdleState, internet = false))
        // With every default the QR is shown. Charger true with an unknown subscription activates.
        assertSame(ShowingQrState, resolve(IdleState))
        assertSame(ActivatedState, resolve(IdleState, charger = true))
        // An explicit false subscription never activates.
        assertSame(ShowingQrState, resolve(IdleState, charger = true, subscription = false))
    }

    @Test
    fun waitingStatesAreKeptOnlyWithStoredModuleData() {
        val connecting = ConnectingModule(ModuleState.BtDiscovery, null)
        // With stored module data the same connecting instance is kept even offline. Without
        // stored data it falls back to IdleState.
        assertSame(connecting, resolve(connecting, stored = true, internet = false))
        assertSame(IdleState, resolve(connecting, internet = false))
        assertSame(ShowingQrState, resolve(connecting, stored = true))
        // LoadPhase moves on to VerifyingState with stored data, while VerifyingState without it
        // falls back to the QR.
        assertSame(VerifyingState, resolve(LoadPhase, stored = true))
        assertSame(ShowingQrState, resolve(VerifyingState))
        // FallbackState activates on the charger alone, with no fix and no internet.
        assertSame(ActivatedState, resolve(FallbackState, charger = true, fix = false, internet = false))
        assertSame(FallbackState, resolve(FallbackState, stored = true))
        assertSame(ShowingQrState, resolve(ActivatingState, stored = true, subscription = false))
    }

    @Test
    fun rowsFollowTheState() {
        val offline = ActivationUiContext(ConnectionType.BLUETOOTH, hasGpsFix = true, hasInternet = false)
        val qr = ActivationFlow.buildStatusScreen(ShowingQrState, offline)
        assertEquals(ActionType.SHOW_QR, qr.buttonAction)
        // With hasInternet false the QR action is set, but its button is disabled.
        assertFalse(qr.isButtonEnabled)

        val usb = ActivationFlow.buildStatusScreen(ConnectingModule(ActivationState.UsbBridgeWait, null), offline)
        assertEquals(ActionType.CANCEL, usb.buttonAction)
        assertEquals("Ожидание", usb.statusChipText)

        // Search phrases rotate every 5 s.
        val started = System.currentTimeMillis() - 5_100L
        val searching = ActivationFlow.buildStatusScreen(ConnectingModule(ModuleState.WifiDiscovery, started), offline)
        assertEquals(SearchMessages.messages[1], searching.commentText)

        val failed = ActivationFlow.buildStatusScreen(FailedState("нет связи", ActionType.NONE), offline)
        assertEquals("нет связи", failed.commentText)
        assertFalse(failed.isButtonEnabled)

        val done = ActivationFlow.buildStatusScreen(CompletedState("готово"), offline)
        assertEquals("готово", done.commentText)
        // ActivatedState shows the same comment text as a CompletedState built with its default.
        assertEquals(CompletedState().commentText, ActivationFlow.buildStatusScreen(ActivatedState, offline).commentText)
    }

    @Test(expected = IllegalArgumentException::class)
    fun registrationRejectsNegativeTtl() {
        ActivationFlow.createRegistration(-1, "HW123", "4567")
    }

    @Test(expected = IllegalArgumentException::class)
    fun registrationRejectsBlankSerial() {
        ActivationFlow.createRegistration(30, "", "4567")
    }
}
