package app.tracking

/**
 * The floating button's icon set, by dead reckoning: with DR calibrated a lost fix is carried on
 * by DR and shows the DR icon (OverlayIcons).
 */
enum class DrStatusData { GNSS, DR_READY }
