// Branch of app/settings/ViewModelAccessor.kt (kind 1) kept as text: ComponentActivity's defaultViewModelCreationExtras
// needs lifecycle 2.5 / activity 1.5 (the build has 2.4 / 1.3.1); no caller builds kind 1 (the pages
// take their view model with activityViewModels()).
            1 -> fragment.M().c()

// ---- the built part of this class (moved here while it does not compile yet) ----
package app.settings

internal class ViewModelAccessor(
    private val fragment: CalibrationDialogFragment,
    private val kind: Int
) : Function0<Any> {

    /**
     * Kind 0 and 1 pick their getters, and every other kind falls to i().
     */
    override fun invoke(): Any =
        when (kind) {
            0 -> fragment.requireActivity().viewModelStore
            else -> fragment.requireActivity().defaultViewModelProviderFactory
        }
}
