package app.settings

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import app.debuglog.Utils
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import app.strings.StringDecoder

/**
 * actionType 0 opens an intent built from statusText; any other value sends a GET built from
 * statusText and the text field.
 */
class ClickActionListener(private val holder: WifiInfoFragment, private val actionType: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        if (actionType == 0) {
            val id = holder.statusText
            // Without statusText neither the intent nor the request can be built, so the click
            // does nothing.
            if (id != null) {
                val uri = Uri.parse(StringDecoder.decode(-8854991863576804291L) + holder.statusText)
                holder.startActivity(android.content.Intent(StringDecoder.decode(-8854991747612687299L), uri))
            }
        } else {
            val id = holder.statusText
            if (id != null) {
                val view = holder.rootView
                val input = view.findViewById<EditText>(2131296753).text.toString()
                val client = OkHttpClient()
                val request1 = Request.Builder()
                    .url(StringDecoder.decode(-8854991919411379139L) + holder.statusText + StringDecoder.decode(-8854991953771117507L) + input)
                    .get()
                    .build()
                val scope = holder.viewLifecycleOwner
                // The request runs through fetchNetworkTask, which moves the blocking call onto
                // the IO dispatcher.
                Utils.createViewModelWithBundle(-8854992043965430723L, scope, scope).launch { fetchNetworkTask(client, request1) }
            }
        }
    }
}
