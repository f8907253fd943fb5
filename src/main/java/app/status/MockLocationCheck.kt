package app.status

import android.app.AppOpsManager
import android.content.Context
import android.os.Process

/** Whether this app is the one chosen as mock location app in the developer options. */
object MockLocationCheck {

    @JvmStatic
    fun isSelectedOnDevice(context: Context): Boolean {
        val ops = context.getSystemService(AppOpsManager::class.java) ?: return false
        return try {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), context.packageName) ==
                AppOpsManager.MODE_ALLOWED
        } catch (_: SecurityException) {
            false
        }
    }
}
