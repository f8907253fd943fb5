// The lambdas of androidx.activity's viewModels() (factory, store, creation extras) as they were
// inlined into MainActivity; nothing refers to this class, MainActivity uses viewModels() itself, and
// defaultViewModelCreationExtras is not in the served lifecycle 2.4.0. Library internals, not built.
package app.setup

import org.velneno.hwgps.MainActivity

class ActivityGetterLambda(val f: MainActivity, val n: Int) : () -> Any? {
    /**
     * n picks the getter: 0 factory, 1 store, anything else creation extras.
     */
    override fun invoke(): Any? = when (n) {
        0    -> f.defaultViewModelProviderFactory
        1    -> f.viewModelStore
        else -> f.defaultViewModelCreationExtras
    }
}
