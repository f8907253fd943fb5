package app.settings

import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.strings.StringDecoder as NonRestartableChannel
import util.ScopeHelper
import app.gnss.GnssViewModel

class WifiInfoFragment : Fragment() {
    var statusText: String? = null
    lateinit var rootView: View
    lateinit var wifiManager: WifiManager
    /**
     * The view model comes from the activity's store and factory, so it is shared with the
     * activity.
     */
    val viewModel = createViewModelLazy(GnssViewModel::class, FragmentViewModelLookup(this, 0), FragmentViewModelLookup(this, 1), FragmentViewModelLookup(this, 2))

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val owner = viewLifecycleOwner
        // Both jobs use the view lifecycle owner's scope, so they are tied to the fragment's view.
        ScopeHelper.scopeOf(-8854991416900205507, owner, owner).launch(block = Sample(this, null))
        val ipOwner = viewLifecycleOwner
        // IP polling runs on the IO dispatcher.
        ScopeHelper.scopeOf(-8854991532864322499, ipOwner, ipOwner).launch(Dispatchers.IO, block = WifiIpDisplayJob(view, this))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Assigned here, before onViewCreated starts the job that reads it; taken from the
        // application context.
        wifiManager = requireContext().applicationContext.getSystemService(NonRestartableChannel.decode(-8854991026058181571)) as WifiManager
        rootView = inflater.inflate(2131492924, container, false)
        rootView.findViewById<Button>(2131296265).setOnClickListener(butCommandButton(this, 0))
        rootView.findViewById<Button>(2131296267).setOnClickListener(butCommandButton(this, 1))
        return rootView
    }
}
