/*
 * Feeds the view model's eventChannelView into a ServiceEventSink; typed Nothing, so it never
 * returns normally.
 */
package app.setup

import kotlinx.coroutines.CoroutineScope
import org.velneno.hwgps.MainActivity

class CollectUiStateLambda(val f: MainActivity) {
    suspend operator fun invoke(scope: CoroutineScope): Nothing =
        f.viewModel.eventChannelView.collect(ServiceEventSink(f))
}
