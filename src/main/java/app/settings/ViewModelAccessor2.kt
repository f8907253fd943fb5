/*
 * For kind 0 it returns the host activity's viewModelStore, and for any other kind its default
 * factory. requireActivity throws if the fragment is detached.
 */
package app.settings

class ViewModelAccessor2(private val fragment: DataCollectFragment, private val kind: Int) : Function0<Any> {
    override fun invoke(): Any {
        when (kind) {
            0 -> return fragment.requireActivity().viewModelStore
            else -> return fragment.requireActivity().defaultViewModelProviderFactory
        }
    }
}
