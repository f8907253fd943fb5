package app.setup

/**
 * One card of the "new features" dialog (FeatureIntro). [key] marks it seen; [prefKey] is the
 * setting its switch writes (none: no switch). MainActivity shows a [twoScreens] card only when the
 * car interface can be used and a [hide] card only in dead-reckoning mode; [fusionHint] replaces
 * the switch when HW Fusion is not set up.
 */
data class Card(
    val key: String,
    val prefKey: String?,
    val title: String,
    val description: String,
    val hide: Boolean = false,
    val twoScreens: Boolean = true,
    val fusionHint: String? = null
)
