// Stand-in for the ECARX adaptapi SDK (com.ecarx.xui.adaptapi), which only head units ship: only
// the members hwgps calls. IConnectable: a car API object that connects to the car service.
package com.ecarx.xui.adaptapi.binder

interface IConnectable {
    fun registerConnectWatcher(watcher: IConnectWatcher)
    fun unregisterConnectWatcher()
    fun connect()
    fun disconnect()

    interface IConnectWatcher {
        fun onConnected()
        fun onDisConnected()
    }
}
