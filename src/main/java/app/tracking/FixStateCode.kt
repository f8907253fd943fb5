package app.tracking

// states coded as "D" ("fix_sw_yl_safe" is matched as "Y" first)
val FIX_STATES = setOf("fix_dr", "fix_sw_dr", "fix_sw_dr_mm", "fix_sw_yl_safe")

/**
 * Empty means no state yet and gives an empty code. Unknown values give "N".
 */
@Volatile var state: String = ""

// one-letter code of the current fix state
fun stateCode(): String = when (state) {
    "" -> ""
    "fix_ok" -> "G"
    "fix_sw_yl_safe" -> "Y"
    in FIX_STATES -> "D"
    "filtered" -> "F"
    "spoofing" -> "S"
    else -> "N"
}
