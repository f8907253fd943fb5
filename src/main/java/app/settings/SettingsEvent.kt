package app.settings

/** An event of the settings screens (NamedValue carries one string). */
sealed interface SettingsEvent
