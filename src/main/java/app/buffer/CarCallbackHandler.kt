/*
 * Turns calls arriving through dynamic proxies into car data updates, with kind choosing the
 * behaviour. Kind 0 handles property-change callbacks: it counts each event, forwards it to
 * CarPropertyInterface and logs any failure without rethrowing it. Kind 0 then returns a zero-like
 * default for the method's return type. Every other kind reads a sensor id and a value from the
 * first two arguments. For two specific ids it feeds speed or direction into CarSensorHub under
 * source "ecarx_fx11", and it bumps counters kept on EcarxSensorBridge that also throttle the
 * debug log.
 */
package app.buffer

import app.log.Logger
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

internal class CarCallbackHandler(val kind: Int) : InvocationHandler {
    override fun invoke(proxy: Any?, method: Method, args: Array<Any?>?): Any? {
        when (kind) {
            0 -> {
                try {
                    // Only these two method names, called with at least one argument, carry
                    // events; any other proxied call goes straight to the default return value.
                    if (args != null && args.isNotEmpty() &&
                        (method.name == "onChangeEvent" || method.name == "onChanged")
                    ) {
                        val first = args[0]
                        // A list argument is unpacked so that each element is counted and
                        // dispatched in list order; any other value, including null, is treated as
                        // a single event.
                        if (first is List<*>) {
                            first.forEach { event ->
                                CarPropertyInterface.countEvent(event)
                                CarPropertyInterface.onPropertyEvent(event)
                            }
                        } else {
                            CarPropertyInterface.countEvent(first)
                            CarPropertyInterface.onPropertyEvent(first)
                        }
                    }
                } catch (t: Throwable) {
                    // Catching every Throwable here keeps a failing listener from escaping the
                    // proxy into whatever code invoked the callback.
                    Logger.instance.error(t, "CarPropertyInterface: proxy callback error")
                }
                // Primitive return types need a non-null default from the proxy
                return when (method.returnType) {
                    Void.TYPE -> null
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    java.lang.Float.TYPE -> 0f
                    java.lang.Double.TYPE -> 0.0
                    java.lang.Short.TYPE -> 0.toShort()
                    java.lang.Byte.TYPE -> 0.toByte()
                    java.lang.Character.TYPE -> '\u0000'
                    else -> null
                }
            }

            else -> {
                val name = method.name
                // A null argument array, fewer than two arguments or a non-numeric first argument
                // returns null without touching any state.
                val a = args ?: return null
                if (a.size < 2) return null
                val id = (a[0] as? Number)?.toInt() ?: return null
                when (name) {
                    "onSensorValueChanged" ->
                        if (id == 0x100100) {
                            val speed = (a[1] as? Number)?.toFloat() ?: return null
                            // NaN, infinite and negative readings become 0, so 7.5 stays 7.5 while
                            // -1.0 becomes 0; displayKmh is that value times 3.72, giving 27.9 for
                            // 7.5.
                            val clean = speed.takeIf { it.isFinite() && it >= 0f } ?: 0f
                            CarSensorHub.onSpeedUpdate(
                                source = "ecarx_fx11",
                                speedMps = clean,
                                displayKmh = clean * 3.72f
                            )
                            // The shared counter is logged only for counts 1 to 5 and then on
                            // every 50th event (50, 100, ...), so a steady stream does not flood
                            // the log.
                            EcarxSensorBridge.speedEventCount++
                            if (EcarxSensorBridge.speedEventCount in 1..5 ||
                                EcarxSensorBridge.speedEventCount % 50 == 0
                            ) {
                                Logger.instance.debug(
                                    "EcarxSensorBridge: speed sensor=$id raw=$speed speedMs=$clean count=${EcarxSensorBridge.speedEventCount}"
                                )
                            }
                        }

                    "onSensorEventChanged" ->
                        if (id == 0x200200) {
                            val raw = (a[1] as? Number)?.toInt() ?: return null
                            // Only exactly 0x200240 maps to REVERSE; every other raw value maps to
                            // FORWARD, and the raw value itself is passed along unchanged.
                            val dir = if (raw == 0x200240) CarSourceKind.REVERSE else CarSourceKind.FORWARD
                            CarSensorHub.applyStatus(
                                source = "ecarx_fx11",
                                kind = dir,
                                rawValue = raw
                            )
                            EcarxSensorBridge.gearEventCount++
                            if (EcarxSensorBridge.gearEventCount in 1..5 ||
                                EcarxSensorBridge.gearEventCount % 50 == 0
                            ) {
                                Logger.instance.debug(
                                    "EcarxSensorBridge: gear sensor=$id raw=$raw direction=$dir count=${EcarxSensorBridge.gearEventCount}"
                                )
                            }
                        }
                }
            }
        }
        // Every non-zero kind ends here, so those callbacks always return null, including for
        // unmatched method names or sensor ids.
        return null
    }
}
