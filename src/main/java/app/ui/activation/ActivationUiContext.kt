package app.ui.activation

import app.connection.ConnectionType

/**
 * Equality compares all three fields, so any single change gives an unequal context.
 */
data class ActivationUiContext(
    val mode: ConnectionType, //текущий режим подключения
    val hasGpsFix: Boolean, //наличие GNSS-сигнала
    val hasInternet: Boolean //наличие интернета
)
