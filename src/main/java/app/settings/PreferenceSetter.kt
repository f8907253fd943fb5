package app.settings

import app.setup.DeviceHelper
import app.strings.StringDecoder

suspend fun preferenceSetter(fragment: SettingsFragment, isOn: Boolean) {
    // isOn only chooses which key is written; the stored value is always true.
    val key = if (isOn) -8855057340353231811L else -8855057417662643139L
    DeviceHelper.putPrefBoolean(fragment.requireContext(), StringDecoder.decode(key), true)
}
