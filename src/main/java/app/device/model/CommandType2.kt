package app.device.model

/**
 * Opcode of a command to the module: the ordinal is written to the command characteristic (begin
 * before the data, end after it). The real order is not in the tree and must match the module's
 * firmware; the names come from the callers.
 */
enum class CommandType2 {
    CONFIG_PROBE,
    CONFIG_REREAD,
    CONFIG_WRITE_REQUEST,
    CONFIG_WRITE_DONE,
    TIME_REQUEST,
    TIME_DONE,
    SUBSCRIPTION_REQUEST,
    SUBSCRIPTION_DONE,
    MGA_ONLINE_REQUEST,
    MGA_ONLINE_DONE,
    MGA_OFFLINE_REQUEST,
    MGA_OFFLINE_DONE,
    ALMANAC_REQUEST,
    ALMANAC_DONE,
    UBX_COMMAND_REQUEST,
    UBX_COMMAND_DONE,
    OTA_REQUEST,
    OTA_DONE
}
