package app.setup

/**
 * One setup step; id selects the branch runSetupSequence takes.
 */
data class Item(val id: SetupItem, val title: String, val comment: String, val required: Boolean)
