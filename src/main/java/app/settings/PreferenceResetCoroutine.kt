/*
 * When invoked, resets a button preference's two texts to fixed table strings; a null preference
 * makes it a no-op.
 */
package app.settings

import app.strings.StringDecoder as StringTable
import org.velneno.hwgps.fragments.button.CustomButtonPreference

internal class PreferenceResetCoroutine(private val preference: CustomButtonPreference?) {
    suspend fun invoke() {
        preference?.setTexts(StringTable.get(-8855047401798908867L), StringTable.get(-8855047491993222083L))
    }
}
