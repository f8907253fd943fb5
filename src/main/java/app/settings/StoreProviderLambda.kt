/*
 * Returns the host activity's ViewModelStore for kind 0, and its default ViewModel factory
 * otherwise.
 */
package app.settings

class StoreProviderLambda(val owner: LogFragment, val kind: Int) : () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> owner.requireActivity().viewModelStore
        else -> owner.requireActivity().defaultViewModelProviderFactory
    }
}
