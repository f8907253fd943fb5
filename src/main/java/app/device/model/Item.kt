package app.device.model

/** One satellite entry of a [PagedList]: signal strength in [priority], status code in the colour. */
interface Item {
    val priority: Int
    val id: String
    val isVisible: Boolean
    val color: Int

    fun strength(): Int = priority

    fun inUse(): Boolean = isVisible
}
