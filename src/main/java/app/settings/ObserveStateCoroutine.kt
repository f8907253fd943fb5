/*
 * Reacts to each emitted flash UI state: it starts the download when ready, prompts for flashing,
 * or shows the matching completion message, and ignores any other state.
 */
package app.settings

internal suspend fun SummaryFragment.observeState() {
    viewModel.uiState.collect { state ->
        when (state) {
            is FlashUiState.Ready       -> viewModel.startDownload()
            is FlashUiState.FlashNeeded -> promptFlash(state.version, state.sizeBytes)
            is FlashUiState.Done        -> { if (state.isUpdate) showUpdateComplete() else showDownloadComplete(state.version) }
            else                        -> {}
        }
    }
}
