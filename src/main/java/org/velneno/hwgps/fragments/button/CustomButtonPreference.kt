package org.velneno.hwgps.fragments.button

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.settings.ClickDispatcher
import org.velneno.hwgps.R

/**
 * A preference row with a button: the button shows [firmwareName], the row's summary [value]; a tap
 * hands [value] to the change listener (ClickDispatcher 2) unless the row is [busy], which shows a
 * progress spinner instead of the button. The callers name the same things differently: deviceName
 * and label are firmwareName, currentValue() and firmwareAction() are value, enabledState, active
 * and nextFirmware are isEnabled.
 */
class CustomButtonPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    var firmwareName: String? = null
    var value: String? = null
    @set:JvmName("setBusyState")
    var busy = false

    init {
        widgetLayoutResource = R.layout.pref_custom_button
    }

    val deviceName: String? get() = firmwareName
    val label: String? get() = firmwareName
    val enabledState: Boolean get() = isEnabled
    val active: Boolean get() = isEnabled
    val nextFirmware: Boolean get() = isEnabled

    fun currentValue(): String? = value
    fun firmwareAction(): String? = value

    fun setBusy(busy: Boolean) {
        this.busy = busy
        notifyChanged()
    }

    fun setTexts(name: String?, value: String?) {
        firmwareName = name
        this.value = value
        notifyChanged()
    }

    fun setValues(name: String?, value: String?) = setTexts(name, value)

    fun showStatus(name: String?, value: String?) = setTexts(name, value)

    fun updateState() = notifyChanged()

    fun refresh() = notifyChanged()

    override fun getSummary(): CharSequence? = value ?: super.getSummary()

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val button = holder.findViewById(R.id.custom_button) as Button
        val progress = holder.findViewById(R.id.custom_button_progress) as ProgressBar
        button.text = firmwareName ?: title
        button.isEnabled = isEnabled && !busy
        button.visibility = if (busy) View.GONE else View.VISIBLE
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        button.setOnClickListener(ClickDispatcher(this, 2))
    }
}
