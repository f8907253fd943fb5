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
