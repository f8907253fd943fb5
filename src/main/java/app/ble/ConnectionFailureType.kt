package app.ble

/** Why a BLE connection attempt failed: the GATT/HCI status Android reports. */
enum class ConnectionFailureType(val code: Int) {
    SUCCESS(0),
    CONNECTION_TIMEOUT(8),
    REMOTE_USER_TERMINATED_CONNECTION(19),
    CONNECTION_TERMINATED_BY_LOCAL_HOST(22),
    CONNECTION_FAILED_ESTABLISHMENT(62),
    GATT_ERROR(133),
    UNKNOWN(-1);

    companion object {
        fun fromCode(code: Int): ConnectionFailureType = entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}
