package org.velneno.hwgps

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.settings.ClickHandler
import app.settings.DialogClickListener2
import app.settings.TaskRunnable
import app.setup.ActivityEventDispatcher
import app.setup.PermissionChecker
import app.setup.ResourceStringSupplier
import app.setup.SetupHelper
import app.setup.SetupItemType
import app.setup.SetupRow
import app.setup.getPrefBoolean
import app.setup.putPrefBoolean
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Setup screen: shows the checklist SetupHelper builds, runs a row's step when it is tapped
 * (runSetupSequence: permission requests, the mode chooser, system settings screens) and goes back
 * to the main screen once every required row is done.
 */
class SetupActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_MANUAL = "org.velneno.hwgps.setup.MANUAL"

        /** [manual]: opened from the settings page, so done only closes this screen. */
        fun createIntent(context: Context, manual: Boolean): Intent =
            Intent(context, SetupActivity::class.java).putExtra(EXTRA_MANUAL, manual)

        /** The mode row's step: pick how the receiver is connected; the rows follow the choice. */
        fun refreshRowsAndContinue(activity: SetupActivity) {
            val modes = ArrayList(SetupHelper.modeKeys.indices.toList())
            MaterialAlertDialogBuilder(activity)
                .setTitle(SetupHelper.items.first { it.id == SetupItemType.MODE }.title)
                .setItems(modes.map { SetupHelper.modeLabels[it] }.toTypedArray(), DialogClickListener2(8, modes, activity))
                .show()
        }
    }

    lateinit var launcher: PermissionChecker
    val handler = Handler(Looper.getMainLooper())

    /** Set while a row's step runs, so further taps start nothing. */
    var pendingRefresh = false
    private var manual = false

    private val textColor by lazy(ResourceStringSupplier(this, 0))
    private val cardColor by lazy(ResourceStringSupplier(this, 2))
    private val optionalColor by lazy(ResourceStringSupplier(this, 3))
    private val density by lazy(ResourceStringSupplier(this, 4))
    private val warningColor by lazy(ResourceStringSupplier(this, 7))
    private val secondaryColor by lazy(ResourceStringSupplier(this, 8))
    private val doneColor by lazy(ResourceStringSupplier(this, 9))
    private val missingColor by lazy(ResourceStringSupplier(this, 10))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setup_activity)
        setTitle(R.string.setup_title)
        manual = intent.getBooleanExtra(EXTRA_MANUAL, false)
        launcher = PermissionChecker(this)
        @Suppress("UNCHECKED_CAST")
        launcher.requestLauncher = ActivityEventDispatcher(this, 0)
            .invoke(ActivityResultContracts.RequestMultiplePermissions()) as ActivityResultLauncher<Array<String>>
        @Suppress("UNCHECKED_CAST")
        launcher.checkLauncher = ActivityEventDispatcher(this, 1)
            .invoke(ActivityResultContracts.StartActivityForResult()) as ActivityResultLauncher<Intent>
        findViewById<Button>(R.id.setup_continue).setOnClickListener { continueToMain() }
        refreshRows(false)
    }

    override fun onResume() {
        super.onResume()
        refreshRows(false)
        // Settings changed outside the app (mock location app, overlay) show up while this polls.
        handler.postDelayed(TaskRunnable(this, 29), 2000L)
    }

    override fun onPause() {
        handler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    /**
     * Rebuilds the rows from the current grants. [afterStep]: a row's step just ended; when that
     * left every required row done, a first-run setup goes on to the main screen.
     */
    fun refreshRows(afterStep: Boolean) {
        val rows = SetupHelper.buildRows(this)
        val container = findViewById<LinearLayout>(R.id.setup_rows)
        container.removeAllViews()
        for (row in rows) container.addView(rowView(row))
        val required = SetupHelper.countRequired(rows)
        findViewById<TextView>(R.id.setup_summary).text =
            getString(R.string.setup_required) + ": " + (required - SetupHelper.countMissingRequired(rows)) + " / " + required
        val done = SetupHelper.allRequiredGranted(rows)
        findViewById<Button>(R.id.setup_continue).isEnabled = done
        if (afterStep && done && !manual) continueToMain()
    }

    private fun rowView(row: SetupRow): View {
        val dp = density as Float
        val state = when {
            row.done -> doneColor
            row.item.required -> missingColor
            else -> optionalColor
        } as Int
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(cardColor as Int)
            setPadding((12 * dp).toInt(), (8 * dp).toInt(), (12 * dp).toInt(), (8 * dp).toInt())
            addView(TextView(context).apply {
                text = (if (row.done) "\u2713 " else "\u2717 ") + row.item.title
                setTypeface(null, Typeface.BOLD)
                setTextColor(state)
            })
            addView(TextView(context).apply {
                text = row.item.comment
                setTextColor(secondaryColor as Int)
            })
            row.value?.let { v -> addView(TextView(context).apply { text = v; setTextColor(textColor as Int) }) }
            row.note?.let { n -> addView(TextView(context).apply { text = n; setTextColor(warningColor as Int) }) }
            setOnClickListener(ClickHandler(5, this@SetupActivity, row))
        }
    }

    fun showErrorDialog(message: String) {
        MaterialAlertDialogBuilder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Opens the system screen of [action] (for this package when [forPackage]) and suspends until
     * the user comes back; false when no screen handles it.
     */
    suspend fun launchIntentAndAwait(action: String, forPackage: Boolean): Boolean {
        val intent = Intent(action)
        if (forPackage) intent.data = Uri.parse("package:$packageName")
        return suspendCancellableCoroutine { cont ->
            launcher.pendingBoolean = cont
            try {
                launcher.checkLauncher!!.launch(intent)
            } catch (e: Throwable) {
                launcher.pendingBoolean = null
                cont.resume(false)
            }
        }
    }

    /** Back to the main screen; a first run leaves MainActivity the flag that marks setup complete. */
    private fun continueToMain() {
        if (!manual) {
            if (!getPrefBoolean(this, "setup_complete", false)) putPrefBoolean(this, "setup_first_run_pending", true)
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
        finish()
    }
}
