/*
 * Click handler that opens an edit dialog for one setting. It fills an EditText with the setting's
 * current value, looked up by key from the fragment's address, its device info or stored
 * preferences, with a decoded fallback whenever that value is null. The dialog is titled with
 * channelId and wraps the field. One button passes the field and a PreferenceValueUpdater, built
 * from the same key, callback and views, to DialogClickListener2.
 */
package app.settings

import app.strings.StringDecoder
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.debuglog.Utils
import app.hints.DialogFactory
import app.setup.DeviceHelper

internal class ValueEditClickListener(
    private val fragment: SettingsFragment,
    private val channelId: String,
    private val key: String,
    private val callback: (Any?) -> Any?,
    private val anchor: View,
    private val valueView: TextView
) : View.OnClickListener {

    override fun onClick(view: View) {
        val keyForDialog = key
        // Built up front from the key, callback and both views, and handed to the button listener
        // below.
        val updater = PreferenceValueUpdater(callback, keyForDialog, fragment, anchor, valueView)

        // Input field, pre-filled with the current value.
        val ctx = fragment.N()
        val edittext = EditText(ctx)
        val info = fragment.deviceInfo
        // Matched keys read fragment fields or deviceInfo, with numbers turned into text; a null
        // deviceInfo or field yields that branch's decoded default, and any unmatched key is read
        // directly as a preference key.
        val currentText = when (keyForDialog) {
            StringDecoder.decode(-8855164139010014147L) -> fragment.address
            StringDecoder.decode(-8855164658701056963L) -> info?.subscriptionEndDate ?: StringDecoder.decode(-8855165208456870851L)
            StringDecoder.decode(-8855164474017463235L) -> info?.serialNumber ?: StringDecoder.decode(-8855165195571968963L)
            StringDecoder.decode(-8855164839089683395L) -> info?.fwVersion?.version ?: StringDecoder.decode(-8855165199866936259L)
            StringDecoder.decode(-8855164607161449411L) -> info?.mgaDate ?: StringDecoder.decode(-8855165204161903555L)
            StringDecoder.decode(-8855164924989029315L) -> info?.startupDelay?.toString() ?: StringDecoder.decode(-8855165186982034371L)
            StringDecoder.decode(-8855164216319425475L) -> info?.bleWatchdogTimeout?.toString() ?: StringDecoder.decode(-8855165191277001667L)
            StringDecoder.decode(-8855164748895370179L) -> info?.maxAltitudeThreshold?.toString() ?: StringDecoder.decode(-8855165174097132483L)
            StringDecoder.decode(-8855164383823150019L) -> info?.minAltitudeThreshold?.toString() ?: StringDecoder.decode(-8855165178392099779L)
            StringDecoder.decode(-8855164285038902211L) -> info?.maxSpeedThreshold?.toString() ?: StringDecoder.decode(-8855165182687067075L)
            // This key reads a preference whose key is itself a resolved string, not the dialog
            // key.
            StringDecoder.decode(-8855164547031907267L) ->
                DeviceHelper.getPrefString(fragment.N(), Utils.getContextString(-8855164998003473347L, fragment.N(), -8855165083902819267L), StringDecoder.decode(-8855165165507197891L)) ?: StringDecoder.decode(-8855165169802165187L)
            else -> DeviceHelper.getPrefString(fragment.N(), keyForDialog, Utils.getContextString(-8855165212751838147L, fragment.N(), -8855165298651184067L)) ?: StringDecoder.decode(-8855165302946151363L)
        }
        edittext.setText(currentText)

        // Dialog with the input field as its content view.
        val builder = DialogFactory.createTitleView(fragment.N(), channelId)
        // requireContext() throws if the fragment is not attached.
        builder.setView(DialogFactory.wrapInputField(fragment.requireContext(), edittext))

        // Button that applies the entered value
        builder.l(
            StringDecoder.decode(-8855165479039810499L),
            DialogClickListener2(5, edittext, updater)
        )

        // Button without action
        builder.k(StringDecoder.decode(-8855165491924712387L), null)

        // Show
        DialogFactory.showBuilder(builder)
    }

}
