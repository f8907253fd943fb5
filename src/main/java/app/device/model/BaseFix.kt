package app.device.model

import android.os.Parcelable

/** Base of the payloads a device session hands on (fixes, satellite pages, config values, ...). */
abstract class BaseFix : Parcelable
