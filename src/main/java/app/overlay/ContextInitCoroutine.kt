/*
 * Recreates the floating overlay by hiding it and then showing it again with the given context.
 */
package app.overlay

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class ContextInitCoroutine(private val ctx: Context) {
    suspend operator fun invoke(scope: CoroutineScope) {
        HudOverlay.hide(ctx)
        HudOverlay.show(ctx)
    }
}
