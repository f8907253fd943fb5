// Branch of app/settings/StoreAccessor.kt (kind 1) kept as text: ComponentActivity's defaultViewModelCreationExtras
// needs lifecycle 2.5 / activity 1.5 (the build has 2.4 / 1.3.1); no caller builds kind 1 (the pages
// take their view model with activityViewModels()).
        1 -> owner.requireActivity().defaultViewModelCreationExtras

// ---- the built part of this class (moved here while it does not compile yet) ----
package app.settings

class StoreAccessor(
    private val owner: SettingsFragment2,
    private val kind: Int,
) : () -> Any {
    /**
     * kind 0 gives the store, 1 the creation extras, anything else the factory. All come from the
     * activity, so view models are activity-scoped. Throws if the fragment is detached.
     */
    override fun invoke(): Any = when (kind) {
        0 -> owner.requireActivity().viewModelStore
        else -> owner.requireActivity().defaultViewModelProviderFactory
    }
}
