/*
 * Supplies the host activity's view model store for kind 0, and its default factory otherwise,
 * cast unchecked to T.
 */
package app.settings

class FragmentViewModelLookup<T>(
    private val fragment: WifiInfoFragment,
    private val kind: Int
) : () -> T {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T = when (kind) {
        0 -> fragment.requireActivity().viewModelStore
        else -> fragment.requireActivity().defaultViewModelProviderFactory
    } as T
}
