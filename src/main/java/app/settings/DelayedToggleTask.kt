package app.settings

import app.debuglog.Utils
import app.strings.StringDecoder

suspend fun delayedToggleTask(fragment: SettingsFragment, isOn: Boolean) {
    Utils.showToast(-8854665055220284355L, fragment.requireContext(), 1)
    // Either way a switch is left unchecked; isOn only picks which key.
    val key = if (isOn) -8854665218429041603L else -8854665295738452931L
    fragment.setSwitchChecked(StringDecoder.decode(key), false)
}
