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
