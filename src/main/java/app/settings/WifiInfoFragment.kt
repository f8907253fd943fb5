/*
 * Shows Wi-Fi information backed by a GnssViewModel shared with the host activity. onCreateView
 * inflates the layout, wires two buttons and fetches the WifiManager. The IP polling job started
 * in onViewCreated then reads that WifiManager. Both coroutines are launched from scopes obtained
 * for the view lifecycle owner.
 */
package app.settings

import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import kotlinx.coroutines.launch
import app.debuglog.Utils
import app.gnss.GnssViewModel

class WifiInfoFragment : Fragment() {
    var statusText: String? = null
    lateinit var rootView: View
    lateinit var wifiManager: WifiManager
    /**
     * Kinds 0 and 2 make the lookup return the activity's store and default factory, so the model
     * outlives this fragment.
     */
    val viewModel = createViewModelLazy(GnssViewModel::class, FragmentViewModelLookup(this, 0), FragmentViewModelLookup(this, 2))

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val owner = viewLifecycleOwner
        Utils.lifecycleScopeOf(-8854991416900205507, owner, owner).launch { viewModel.value.sourceFlowView.collect(DiagnosticsStateCollector(this@WifiInfoFragment)) }
        val ipOwner = viewLifecycleOwner
        // IP polling runs on the main thread, which the text view it writes needs.
        Utils.lifecycleScopeOf(-8854991532864322499, ipOwner, ipOwner).launch(block = WifiIpDisplayJob(view, this))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        wifiManager = requireContext().applicationContext.getSystemService(WifiManager::class.java) as WifiManager
        rootView = inflater.inflate(2131492924, container, false)
        // The two listeners differ only by their action code.
        rootView.findViewById<Button>(2131296265).setOnClickListener(ClickActionListener(this, 0))
        rootView.findViewById<Button>(2131296267).setOnClickListener(ClickActionListener(this, 1))
        return rootView
    }
}
