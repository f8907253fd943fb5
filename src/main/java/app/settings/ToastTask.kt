package app.settings

import android.content.Context
import android.widget.Toast
import app.diagnostics.ToastPoster

/** FirmwareUpdater's toast: [text], long when [long], shown when run (ToastPoster). */
class ToastTask(context: Context, text: String, long: Boolean) :
    Runnable by ToastPoster(if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT, context, text)
