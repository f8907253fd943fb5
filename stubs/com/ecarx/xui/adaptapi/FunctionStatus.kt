// Stand-in for the ECARX adaptapi SDK (com.ecarx.xui.adaptapi), which only head units ship: only
// the members hwgps calls. FunctionStatus: whether a sensor or function is supported.
package com.ecarx.xui.adaptapi

enum class FunctionStatus {
    active,
    notactive,
    notavailable,
    error,
}
