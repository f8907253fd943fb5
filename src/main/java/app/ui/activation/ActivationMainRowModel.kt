/*
 * Holds the texts and button settings of one activation row; buttonProgressText and
 * buttonStatusText default to null.
 */
package app.ui.activation

data class ActivationMainRowModel(
    val titleText: String,
    val commentText: String,
    val statusChipText: String?,
    val buttonText: String,
    val buttonAction: ActionType,
    val isButtonEnabled: Boolean,
    val buttonProgressText: String? = null,
    val buttonStatusText: String? = null,
)
