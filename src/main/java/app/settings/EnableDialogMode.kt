package app.settings

/** What the auto-start button shows: a note that it is on, or the dialog to turn it on. */
enum class EnableDialogMode { SHOW_ALREADY_ENABLED_MESSAGE, SHOW_ENABLE_DIALOG }
