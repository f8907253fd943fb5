/*
 * Handles a USB attach intent by starting the main service when the attached device has fixed
 * vendor and product ids and the saved connection preference is USB. The activity finishes whether
 * or not the service starts.
 */
package org.velneno.hwgps

import android.app.Activity
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import app.log.Logger
import app.setup.DeviceHelper
import app.strings.StringDecoder

class UsbAttachActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleAttachIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAttachIntent(intent)
    }

    /**
     * finish sits in finally, so the activity closes even if reading the extra or the preference
     * throws.
     */
    private fun handleAttachIntent(intent: Intent?) {
        try {
            val device: UsbDevice? =
                intent?.let {
                    // From Android 13 the typed getParcelableExtra is used; older versions use the
                    // deprecated untyped call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        it.getParcelableExtra(
                            StringDecoder.decode(-8854670604318030787L),
                            UsbDevice::class.java,
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        it.getParcelableExtra<UsbDevice>(StringDecoder.decode(-8854670634382801859L))
                    }
                }
            val conn =
                DeviceHelper.getPrefString(
                    this@UsbAttachActivity,
                    StringDecoder.decode(-8854670204886072259L),
                    StringDecoder.decode(-8854670256425679811L),
                )

            val action = intent?.action
            val vid = device?.vendorId
            val pid = device?.productId

            // All four conditions must hold. A missing device leaves vid and pid null, which never
            // equal the ints, so nothing starts.
            if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED &&
                vid == 12346 &&
                pid == 4097 &&
                conn == "USB"
            ) {
                Logger.instance.e(StringDecoder.decode(-8854670277900516291L))
                DeviceHelper.startMainService(this@UsbAttachActivity)
            }
        } finally {
            finish()
        }
    }
}
