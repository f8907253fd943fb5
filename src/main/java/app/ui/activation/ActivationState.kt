package app.ui.activation

/** State of the activation card, from finding the module to an activated subscription. */
sealed class ActivationState {
    /** The module steps under the names the card code uses for [ConnectingModule.state]. */
    companion object {
        val WifiDiscovery = ModuleState.WifiDiscovery
        val BtDiscovery = ModuleState.BtDiscovery
        val UsbBridgeWait = ModuleState.UsbBridgeWait
    }
}

/** Nothing to do yet: no module, no GPS fix or no internet. */
object IdleState : ActivationState()

/** Registered module found; the user is to get and scan the QR code. */
object ShowingQrState : ActivationState()

/** The QR code is shown and the server's confirmation is awaited. */
object VerifyingState : ActivationState() {
    /** The state itself; the dialog code compares the current state with it. */
    val PENDING: ActivationState get() = this
}

/** The waiting step after the QR code was fetched: the same state as [VerifyingState]. */
typealias LoadPhase = VerifyingState

/** A subscription was found and is being applied to the module. */
object ActivatingState : ActivationState()

/** Registered but no subscription known: the trial period is being switched on. */
object FallbackState : ActivationState()

/** The subscription was applied; CompletedState follows once the server confirms. */
object ActivatedState : ActivationState()
