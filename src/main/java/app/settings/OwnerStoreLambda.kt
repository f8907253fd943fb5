package app.settings

// Supplies the host activity's ViewModel store (kind 0), default creation
// extras (kind 1) or default ViewModel factory (any other kind).
// Kind 1 (lifecycle 2.5 API) is kept as text in pending/; here it falls to the factory.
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
