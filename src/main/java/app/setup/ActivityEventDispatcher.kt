/*
 * Registers a SetupActivity result launcher: n 0 takes a multiple-permission contract, any other n
 * a start-for-result contract, each paired with PermissionCallback of the same index.
 */
package app.setup

import androidx.activity.result.contract.ActivityResultContracts
import org.velneno.hwgps.SetupActivity

class ActivityEventDispatcher(val f: SetupActivity, val n: Int) : (Any?) -> Any? {
    override fun invoke(any: Any?): Any? = when (n) {
        0 -> f.registerForActivityResult(
            any as ActivityResultContracts.RequestMultiplePermissions, PermissionCallback(f, 0))
        else -> f.registerForActivityResult(
            any as ActivityResultContracts.StartActivityForResult, PermissionCallback(f, 1))
    }
}
