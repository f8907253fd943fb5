/*
 * Describes one dialog button: its label, primary styling and click action.
 */
package app.hints

data class ButtonSpec(val label: String, val primary: Boolean, val onClick: () -> Unit)
