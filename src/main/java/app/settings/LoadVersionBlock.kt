/*
 * Shows a dialog titled with the firmware version, listing its messages one per line, or its file
 * name when there are no messages (null).
 */
package app.settings

import app.hints.DialogFactory
import kotlinx.coroutines.CoroutineScope
import org.velneno.hwgps.model.Version

/** VersionTask mode 0: shows what the firmware [version] brings (its messages). */
class LoadVersionBlock(
    private val fragment: SettingsFragment,
    private val version: Version,
    unused: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Skips a detached fragment, for which requireContext would throw.
        if (!fragment.isAdded) return
        val builder = DialogFactory.createTitleView(fragment.requireContext(), version.version)
        builder.setMessage(version.messages?.joinToString("\n") ?: version.filename)
        builder.setPositiveButton(android.R.string.ok, null)
        DialogFactory.showBuilder(builder)
    }
}
