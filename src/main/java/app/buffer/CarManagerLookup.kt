/*
 * Fetches a car property manager from target by reflection. Kinds 0 and 1 call no-argument
 * getters, and any other kind calls getCarManager with android.car.Car.PROPERTY_SERVICE, or with
 * "property" when that field cannot be read.
 */
package app.buffer

internal class CarManagerLookup(val target: Any, val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> target.javaClass.getMethod("getCarPropertyManager").invoke(target)
        1 -> target.javaClass.getMethod("getPropertyManager").invoke(target)
        else -> {
            val propertyService = runCatching {
                Class.forName("android.car.Car").getField("PROPERTY_SERVICE").get(null) as String
            }.getOrDefault("property")
            target.javaClass.getMethod("getCarManager", String::class.java).invoke(target, propertyService)
        }
    }
}
