// Branch of app/settings/StoreProviderLambda.kt (kind 1) kept as text: ComponentActivity's defaultViewModelCreationExtras
// needs lifecycle 2.5 / activity 1.5 (the build has 2.4 / 1.3.1); no caller builds kind 1 (the pages
// take their view model with activityViewModels()).
        1 -> owner.M().c()

// ---- the built part of this class (moved here while it does not compile yet) ----
package app.settings

class StoreProviderLambda(val owner: LogFragment, val kind: Int) : () -> Any {
    /**
     * Kinds 0 and 1 pick d() and c(). Every other value falls through to i().
     */
    override fun invoke(): Any = when (kind) {
        0 -> owner.requireActivity().viewModelStore
        else -> owner.requireActivity().defaultViewModelProviderFactory
    }
}
