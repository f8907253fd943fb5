package app.settings

import android.widget.Toast

suspend fun toastCoroutine(presenter: FirmwareSettingsFragment) {
    // requireContext throws if the fragment is no longer attached.
    Toast.makeText(presenter.requireContext(), presenter.resources.getString(2131820616), Toast.LENGTH_LONG).show()
}
