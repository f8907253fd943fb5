/*
 * When invoked, sets a button preference's two texts, the second being a table string followed by
 * the version code; a null preference does nothing.
 */
package app.settings

import app.strings.StringDecoder as StringTable
import org.velneno.hwgps.fragments.button.CustomButtonPreference
import org.velneno.hwgps.model.Version

internal class PreferenceVersionUpdater(private val preference: CustomButtonPreference?, private val version: Version) {
    suspend fun invoke() {
        preference?.setTexts(StringTable.get(-8854662671513435075L), StringTable.get(-8854662710168140739L) + version.code)
    }
}
