/*
 * Immutable snapshot of setup progress, connection source, overlay permission and selected mode.
 */
package app.setup

data class SetupState(
    val phase: InternetState,
    val setupDone: Boolean,
    val congratsPending: Boolean,
    val installTime: Long,
    val source: NetworkMode,
    val overlayAllowed: Boolean,
    val selectedMode: String?
)
