/*
 * One setup step with its type, title, comment and required flag.
 */
package app.setup

data class SetupItem(val id: SetupItemType, val title: String, val comment: String, val required: Boolean)
