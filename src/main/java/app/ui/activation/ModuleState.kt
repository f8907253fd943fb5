package app.ui.activation

/** Step of finding the module, carried by [ConnectingModule]. */
enum class ModuleState {
    WifiDiscovery,
    BtDiscovery,
    /** Waiting for the module through the USB bridge (AOA). */
    UsbBridgeWait,
    LoadingConfig,
    ModuleFound,
}
