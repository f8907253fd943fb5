package app.device.model

/**
 * UBX control command sent as the one-byte payload of a UBX_COMMAND request: the byte is the
 * ordinal. Only UBX_CC_RELOAD_HOT = 10 is fixed by the code (RegistrationCheckJob); the rest of the
 * order is not in the tree and must match the module's firmware.
 */
enum class CommandType {
    UBX_CC_GNSS_MODE_0,
    UBX_CC_GNSS_MODE_1,
    UBX_CC_GNSS_MODE_2,
    UBX_CC_GNSS_MODE_3,
    UBX_CC_GNSS_ALL,
    UBX_CC_GNSS_ANTISPOOF,
    UBX_CC_FACTORY_DEFAULTS,
    UBX_CC_NO_FIX_AUTO_RESTART,
    UBX_CC_RELOAD_COLD,
    UBX_CC_RELOAD_WARM,
    UBX_CC_RELOAD_HOT,
    UBX_CC_DISABLE_SUBSCRIPTION,
    TAKE_DEMO_PERIOD,
    HW_V2_3_SWITCH
}
