package app.tracking

import model.UpdateAction
import model.UpdateProgress

/** What the update card shows (StatusUtils.buildUpdateModel). */
data class UpdateCardModel(
    val title: String,
    val subtitle: String?,
    val buttonLabel: String,
    val busy: Boolean,
    val actions: Set<UpdateAction>,
    val progress: UpdateProgress,
    val showInstalled: Boolean,
    val showVsSeparator: Boolean
)

/** Headline of the card; [retry] turns its button into a retry. */
data class CardUpdatePresentation(
    val title: String,
    val subtitle: String?,
    val progress: UpdateProgress,
    val retry: Boolean
)
