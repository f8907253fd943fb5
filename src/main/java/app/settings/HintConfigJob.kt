/*
 * Installs a fixed hint setup in HintController each time it is invoked. The config is built from
 * one decoded string and holds one phase, and that phase has one breakpoint paired with a second
 * decoded string. Nothing in it depends on the passed scope or on any state.
 */
package app.settings

import app.hints.Breakpoint
import app.hints.Config
import app.hints.HintController
import app.hints.Phase
import app.strings.StringDecoder
import kotlinx.coroutines.CoroutineScope

class HintConfigJob {
    suspend operator fun invoke(scope: CoroutineScope) {
        HintController.setConfig(
            Config(
                StringDecoder.decode(-8855038884878760899L),
                listOf(
                    Phase(
                        breakpoints = listOf(
                            Breakpoint(
                                0,
                                StringDecoder.decode(-8855038996547910595L),
                            ),
                        ),
                    ),
                ),
            ),
        )
    }
}
