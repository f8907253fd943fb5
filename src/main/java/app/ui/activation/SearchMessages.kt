package app.ui.activation

/** Phrases shown in turn, every 5 s, while the module is searched for. Never empty. */
object SearchMessages {
    val messages = listOf(
        "Ищем модуль...",
        "Проверяем Wi-Fi и Bluetooth...",
        "Убедитесь, что модуль включён...",
    )
}
