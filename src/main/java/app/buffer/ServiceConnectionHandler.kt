/*
 * Dynamic-proxy handler that counts down the shared latch each time onServiceConnected is invoked,
 * so a waiting thread can proceed. Every other method is ignored, and every call returns null.
 */
package app.buffer

import app.log.Logger
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.util.concurrent.CountDownLatch

class ServiceConnectionHandler(val latch: CountDownLatch) : InvocationHandler {
    override fun invoke(proxy: Any?, method: Method, args: Array<Any?>?): Any? {
        if (method.name == "onServiceConnected") {
            Logger.instance.e("CarPropertyInterface: onServiceConnected callback")
            latch.countDown()
        }
        return null
    }
}
