package app.setup

/** The setup checklist's steps, in the order SetupHelper.items lists them. */
enum class SetupItemType {
    MODE,
    LOCATION,
    BLUETOOTH,
    MOCK,
    OVERLAY,
    INSTALL,
    USB_AUTOCLICK
}
