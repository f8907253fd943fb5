package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.device.model.ServiceUiState
import app.gnss.GnssViewModel
import kotlinx.coroutines.launch
import org.velneno.hwgps.R

/**
 * The connection-mode page (STATUS tab) for a mode without a page of its own (not set, Bluetooth,
 * Wi-Fi): the chosen connection and the module link as the service reports it. The USB and locator
 * pages build on it.
 */
open class InflatingFragment : Fragment() {

    val viewModel: GnssViewModel by activityViewModels()

    lateinit var titleText: TextView
    lateinit var statusText: TextView
    lateinit var detailText: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.connection_page, container, false)
        titleText = root.findViewById(R.id.connection_title)
        statusText = root.findViewById(R.id.connection_status)
        detailText = root.findViewById(R.id.connection_detail)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        titleText.text = getString(R.string.connection_title, viewModel.locationLiveView.value?.name ?: "—")
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.satelliteFlowView.collect { showState(it) }
            }
        }
    }

    /** The link line, then what the page adds to it. */
    open fun showState(state: ServiceUiState) {
        statusText.text = getString(R.string.connection_status, state.btState.name, state.moduleLinkHealth.name,
            state.fixState ?: "—")
        val config = state.deviceConfig
        detailText.text = if (config == null) getString(R.string.connection_no_module)
            else getString(R.string.connection_module, config.serialNumber ?: "—", config.fwVersion?.version ?: "—")
    }
}
