/*
 * Returns the hosting activity's view model store for kind 0, or its default factory otherwise;
 * requireActivity throws if the fragment is detached.
 */
package app.settings

class StoreAccessor(
    private val owner: SettingsFragment2,
    private val kind: Int,
) : () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> owner.requireActivity().viewModelStore
        else -> owner.requireActivity().defaultViewModelProviderFactory
    }
}
