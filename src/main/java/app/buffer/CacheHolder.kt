package app.buffer

import app.log.Logger
import com.ecarx.xui.adaptapi.binder.IConnectable
import com.ecarx.xui.adaptapi.car.Car

/** Okavango connect watcher: once the car service connects, the hub registers its sensor listeners. */
class CacheHolder(val car: Car) : IConnectable.IConnectWatcher {
    override fun onConnected() {
        CarSensorHub.registerListeners(car.getSensorManager())
    }

    override fun onDisConnected() {
        Logger.warn("CarSensorHub: ECARX car service disconnected")
    }
}
