package app.settings

/** The firmware flash steps the status page follows (ObserveStateCoroutine). */
sealed class FlashUiState {
    object Idle : FlashUiState()
    /** A firmware is available: its download starts. */
    object Ready : FlashUiState()
    /** Downloaded and waiting for the user to flash it. */
    class FlashNeeded(val version: String, val sizeBytes: Long) : FlashUiState()
    class Done(val isUpdate: Boolean, val version: String) : FlashUiState()
}
