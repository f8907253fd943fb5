/*
 * Invoked as a coroutine block, sets the optional button preference's two texts from decoded
 * strings; a null preference is skipped.
 */
package app.settings

import app.strings.StringDecoder
import kotlinx.coroutines.CoroutineScope
import org.velneno.hwgps.fragments.button.CustomButtonPreference

internal class ButtonPreferenceLambda(
    private val preference: CustomButtonPreference?
) {
    suspend operator fun CoroutineScope.invoke() {
        preference?.setTexts(
            StringDecoder.decode(-8854987796242774979L),
            StringDecoder.decode(-8854987886437088195L)
        )
    }
}
