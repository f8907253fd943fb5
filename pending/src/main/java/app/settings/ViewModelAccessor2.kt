// Branch of app/settings/ViewModelAccessor2.kt (kind 1) kept as text: ComponentActivity's defaultViewModelCreationExtras
// needs lifecycle 2.5 / activity 1.5 (the build has 2.4 / 1.3.1); no caller builds kind 1 (the pages
// take their view model with activityViewModels()).
            1 -> return fragment.requireActivity().defaultViewModelCreationExtras

// ---- the built part of this class (moved here while it does not compile yet) ----
package app.settings

class ViewModelAccessor2(private val fragment: DataCollectFragment, private val kind: Int) : Function0<Any> {
    override fun invoke(): Any {
        // kind 0 gives the store, 1 the creation extras, any other value the default factory.
        when (kind) {
            0 -> return fragment.requireActivity().viewModelStore
            else -> return fragment.requireActivity().defaultViewModelProviderFactory
        }
    }
}
