package state

/**
 * MainActivity's flag for the start-recording flow: set once the user confirmed it, kept across
 * recreation in the saved instance state.
 */
class SettingsState {
    var isOpen = false
}
