/*
 * Supplies the host activity's view model store for kind 0, or its default factory for any other
 * kind; requireActivity throws when the fragment is detached.
 */
package app.settings

internal class ViewModelAccessor(
    private val fragment: CalibrationDialogFragment,
    private val kind: Int
) : Function0<Any> {

    override fun invoke(): Any =
        when (kind) {
            0 -> fragment.requireActivity().viewModelStore
            else -> fragment.requireActivity().defaultViewModelProviderFactory
        }
}
