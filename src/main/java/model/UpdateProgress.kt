package model

/** Progress shown on the update card. */
sealed class UpdateProgress

object NoProgress : UpdateProgress()

object IndeterminateProgress : UpdateProgress()

data class PercentProgress(val percent: Int) : UpdateProgress()

enum class UpdateAction { CHECK_NOW, INSTALL_APP, INSTALL_FIRMWARE }
