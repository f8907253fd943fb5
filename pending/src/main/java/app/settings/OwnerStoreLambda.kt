// Branch of app/settings/OwnerStoreLambda.kt (kind 1) kept as text: ComponentActivity's
// defaultViewModelCreationExtras needs lifecycle 2.5 / activity 1.5; the build has 2.4 / 1.3.1, and
// no caller builds kind 1 (activityViewModels() stands for these owner lambdas).
        1 -> owner.requireActivity().defaultViewModelCreationExtras

// ---- the built part of this class (moved here while it does not compile yet) ----
package app.settings

// Supplies the host activity's ViewModel store (kind 0) or default ViewModel factory (any other
// kind). Kind 1 (creation extras, lifecycle 2.5) is kept in pending/.
internal class OwnerStoreLambda(
    private val owner: SettingsFragment,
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
