/*
 * Carries one string as a SettingsEvent, and equality is based on that value.
 */
package app.settings

data class NamedValue(val value: String) : SettingsEvent
