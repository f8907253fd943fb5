package app.tracking

/**
 * The module's static-hold profiles the car-panel picker offers: below [speed] (cm/s) the position
 * holds until it moves [distance] (m) away (the module's "speed/distance" setting). The real list is
 * not in the tree: OFF is the receiver's default, the other two are assumed.
 */
enum class NameEntry(val label: String, val speed: Int, val distance: Int) {
    OFF("Выключено", 0, 0),
    LOW("Слабое удержание", 30, 10),
    HIGH("Сильное удержание", 80, 20);

    val description: String get() = "$label ($speed см/с, $distance м)"

    companion object {
        val all: List<NameEntry> get() = entries
    }
}

/** AddressResolver's name of the profiles. */
typealias AddressProfile = NameEntry

/** A parsed "speed/distance" static-hold setting: the first-commit Thresholds. */
typealias PanelAddress = Thresholds
