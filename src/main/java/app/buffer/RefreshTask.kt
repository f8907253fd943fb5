package app.buffer

/** The same listener for the Okavango path (CarSensorHub.registerListeners), under its own source key. */
class RefreshTask : SensorListener("ecarx_okavango")
