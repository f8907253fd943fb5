/*
 * Activation state holding a ModuleState; discoveryRotatorStartMs may be null.
 */
package app.ui.activation

import app.ui.activation.ActivationState

data class ConnectingModule(
    val state: ModuleState,
    val discoveryRotatorStartMs: Long?
) : ActivationState()
