/*
 * Activation state for a finished connection and activation, with a default comment text.
 */
package app.ui.activation

import app.ui.activation.ActivationState

data class CompletedState(
    val commentText: String = "Подключение и активация выполнены"
) : ActivationState() {
    /**
     * Prints Completed rather than the class name.
     */
    override fun toString(): String = "Completed(commentText=$commentText)"
}
