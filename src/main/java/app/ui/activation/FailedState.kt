/*
 * Activation state for a failure, pairing a comment text with an ActionType.
 */
package app.ui.activation

import app.ui.activation.ActivationState

data class FailedState(
    val commentText: String,
    val action: ActionType
) : ActivationState() {
    /**
     * Prints Failed rather than the class name.
     */
    override fun toString(): String = "Failed(commentText=$commentText, action=$action)"
}
