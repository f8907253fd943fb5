// Branch of app/settings/OwnerFactoryLambda.kt (kind 1) kept as text: ComponentActivity's defaultViewModelCreationExtras
// needs lifecycle 2.5 / activity 1.5 (the build has 2.4 / 1.3.1); no caller builds kind 1 (the pages
// take their view model with activityViewModels()).
        1 -> owner.requireActivity().defaultViewModelCreationExtras

// ---- the built part of this class (moved here while it does not compile yet) ----
package app.settings

// Supplies the host activity's ViewModel store (kind 0), default creation
// extras (kind 1) or default ViewModel factory (any other kind).
internal class OwnerFactoryLambda(
    private val owner: GpsStatsFragment,
    private val kind: Int
) : () -> Any {
    /**
     * Activity-scoped, so ViewModels are shared across the activity's fragments. Throws when
     * detached.
     */
    override fun invoke(): Any = when (kind) {
        0 -> owner.requireActivity().viewModelStore
        else -> owner.requireActivity().defaultViewModelProviderFactory
    }
}
