// Library-copy parts of app/sync/CompatUtils.kt (androidx ViewDragHelper/emoji2/ViewCompat key dispatch,
// PopupWindowCompat, CompoundButtonCompat, EdgeEffectCompat, ColorUtils, MaterialColors internals) that no caller
// in src reaches and that need library internals the public API does not offer. Kept as text.
package app.sync

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Looper
import android.os.StatFs
import android.text.InputFilter
import android.text.method.TransformationMethod
import android.util.Log
import android.util.SparseArray
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.CompoundButton
import android.widget.EdgeEffect
import android.widget.PopupWindow
import app.compass.ProviderFix
import app.device.DeviceState
import app.device.model.BaseFix
import app.device.model.DeviceInfo
import app.device.model.DisplayConfig
import app.device.model.IntTriple
import app.device.model.PagedList
import app.device.model.ParcelableIntPair
import app.device.model.Size2
import app.device.model.TrackSeries
import app.device.model.TrackedLocation
import app.usb.EntryDecoder
import app.gnss.ActiveState
import app.connection.ConnectionType
import app.gnss.FixMode
import app.device.protocol.MessageType
import app.hints.ScreenSize
import app.hints.SettingsSpec
import app.link.LinkStatus
import app.phone.FusionState
import app.phone.GateState
import app.phone.NetSource
import app.phone.NetworkStateTracker
import app.phone.ObservationKind
import app.phone.PhoneHubs
import app.phone.PhoneObservation
import app.setup.ByteOrder2
import app.setup.DeviceHelper
import app.sources.ParkAnchorRecord
import app.strings.StringDecoder
import app.tracking.ConnectionSettings
import app.tracking.ConnectionTracker
import app.tracking.DiscoveryState
import app.tracking.FallbackTracker
import app.tracking.HuLinkState
import app.tracking.LinkedState
import app.tracking.LostState
import app.tracking.NetworkDiagnostics
import app.tracking.NoKeyState
import app.tracking.PairKeyManager
import app.tracking.RejectedState
import app.ui.tint.AnchorPopup
import compat.content.ContextColors
import compat.edgeeffect.EdgeEffectApi21
import compat.edgeeffect.EdgeEffectApi31
import compat.emoji.EmojiConfig
import compat.emoji.FontLoader
import compat.emoji.SignatureApi28
import compat.emojimetadata.MetadataBox
import compat.graphics.ColorHelper
import compat.provider.EmojiFontRequest
import compat.signature.SignatureReader
import compat.theme.ThemeAttrs
import compat.view.KeyEventHandler
import compat.view.KeyTag
import compat.view.ViewHelpers
import compat.view.ViewHooks
import compat.widget.ApiCompat
import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Collections
import java.util.Locale

/**
 * Subclasses must supply the abstract drag, clamping, selection, error, state and text hooks. The
 * open members return 0 or do nothing, and onBegin and onEnd from ViewHooks are empty, so a
 * subclass overrides them only when it needs them. Every helper below sits in the companion and
 * needs no instance.
 */
abstract class CompatUtils : ViewHooks {
    abstract fun onDrag(v: View, dx: Int, dy: Int)
    abstract fun onDragFloat(v: View, dx: Float, dy: Float)
    abstract fun setDragging(state: Boolean)
    abstract fun setSelectable(selectable: Boolean)
    abstract fun isDragEnabled(): Boolean
    abstract fun onError(error: Throwable)
    abstract fun canDragView(v: View, type: Int): Boolean
    abstract fun onStateChanged(state: DeviceState)
    abstract fun onScrollTo(pos: Int)
    abstract fun wrapTransformationMethod(method: TransformationMethod): TransformationMethod
    abstract fun clampHorizontal(v: View, offset: Int): Int
    abstract fun clampVertical(v: View, offset: Int): Int
    abstract fun applyInputFilters(filters: Array<InputFilter>): Array<InputFilter>
    open fun getDefaultFlags(): Int = 0
    open fun onEnabledChanged(enabled: Boolean) {}
    open fun getOffsetForView(v: View): Int = 0
    open fun onSelectionChanged(selected: Boolean) {}
    open fun onChildFocus(v: View, setting: Int) {}

    override fun onBegin() {}
    override fun onEnd() {}

    /**
     * Each reflected member below is paired with a Fetched flag. The flag turns true after the
     * first lookup whether or not the lookup succeeded, so a failed lookup is never retried and a
     * null member afterwards means the fallback path does nothing.
     */
    companion object {
        // ViewCompat reflection cache fields
        var onMenuKeyEventFetched = false
        var onMenuKeyEventMethod: Method? = null
        var dialogKeyListenerFetched = false
        var dialogKeyListenerField: Field? = null
        /**
         * getButtonDrawable also resets this field to null after an IllegalAccessException while
         * buttonDrawableFetched stays true, so later calls return null without another lookup.
         */
        var buttonDrawableField: Field? = null
        var buttonDrawableFetched = false
        var overlapAnchorField: Field? = null
        var overlapAnchorFetched = false

        // Relative luminance above one half
        fun isLightColor(color: Int): Boolean {
            // Color 0 skips the computation and counts as dark. Otherwise each channel is
            // linearized and converted to XYZ, and Y (0 to 100) is compared with 50. White gives Y
            // = 100 and true, while grey 128,128,128 gives about 21.6 and false.
            if (color != 0) {
                val threadLocal = ColorHelper.tempXyz
                // The scratch array is per thread and created on first use, so repeated calls on
                // one thread reuse it and no two threads share it.
                val xyz = threadLocal.get() ?: DoubleArray(3).also { threadLocal.set(it) }
                val red = Color.red(color)
                val green = Color.green(color)
                val blue = Color.blue(color)
                // A freshly created array has length 3, so this can only fail if the thread-local
                // already held an array of another length.
                if (xyz.size != 3) {
                    throw IllegalArgumentException("outXyz must have a length of 3.")
                }
                val r = red / 255.0
                // Components below 0.04045 are scaled linearly and the rest follow the 2.4 power
                // curve. For example 128/255 ≈ 0.502 becomes about 0.216.
                val rLinear = if (r < 0.04045) r / 12.92 else Math.pow((r + 0.055) / 1.055, 2.4)
                val g = green / 255.0
                val gLinear = if (g < 0.04045) g / 12.92 else Math.pow((g + 0.055) / 1.055, 2.4)
                val b = blue / 255.0
                val bLinear = if (b < 0.04045) b / 12.92 else Math.pow((b + 0.055) / 1.055, 2.4)
                // All three XYZ components are written into the scratch array, but only Y, read
                // before Z is filled in, decides the result.
                xyz[0] = (0.1805 * bLinear + (0.3576 * gLinear + 0.4124 * rLinear)) * 100.0
                xyz[1] = (0.0722 * bLinear + (0.7152 * gLinear + 0.2126 * rLinear)) * 100.0
                val luminance = xyz[1]
                xyz[2] = (bLinear * 0.9505 + (gLinear * 0.1192 + rLinear * 0.0193)) * 100.0
                if (luminance / 100.0 > 0.5) {
                    return true
                }
            }
            return false
        }

        /**
         * The foreground's own alpha is multiplied by the factor and rounded before compositing
         * over the background. A foreground alpha of 200 with a factor of 0.5 is composited at
         * alpha 100.
         */
        fun layer(background: Int, alpha: Float, foreground: Int): Int =
            ColorHelper.composite(ColorHelper.withAlpha(foreground, Math.round(Color.alpha(foreground) * alpha)), background)

        /**
         * From API 31 the platform returns the distance it consumed. On older levels the pull is
         * applied and the requested deltaDistance is returned unchanged.
         */
        fun pullEdge(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            if (Build.VERSION.SDK_INT >= 31) {
                return EdgeEffectApi31.onPullDistance(effect, deltaDistance, displacement)
            }
            EdgeEffectApi21.onPull(effect, deltaDistance, displacement)
            return deltaDistance
        }

        /**
         * Walks the font's table directory. It skips 4 bytes, reads an unsigned 16-bit table count
         * (above 100 is rejected), skips the rest of the 12-byte header, then scans 16-byte table
         * records for the meta tag. Inside that table it skips 12 bytes, reads an entry count and
         * scans 12-byte entries for either emoji tag. It returns a MetadataBox placed at the root
         * table that entry points to.
         */
        @Throws(IOException::class)
        fun readMetadata(buffer: MappedByteBuffer): MetadataBox {
            // Working on a duplicate gives an independent position, so the caller's buffer
            // position is not moved, and the byte-order changes below are made on the duplicate
            // only.
            val buffer1 = buffer.duplicate()
            buffer1.order(ByteOrder.BIG_ENDIAN)
            (buffer1 as Buffer).position(buffer1.position() + 4)
            val tableCount = buffer1.short.toInt() and 0xffff
            if (tableCount > 100) {
                throw IOException("Cannot read metadata.")
            }
            (buffer1 as Buffer).position(buffer1.position() + 6)
            var metaOffset = -1L
            var index = 0
            // Each record is read as tag, 4 skipped bytes, a 32-bit offset kept unsigned by the
            // 0xffffffff mask, and 4 more skipped bytes. The loop stops at the first matching tag,
            // so a later record with the same tag is ignored.
            while (index < tableCount) {
                val tag = buffer1.int
                (buffer1 as Buffer).position(buffer1.position() + 4)
                val offset = buffer1.int.toLong() and 0xffffffffL
                (buffer1 as Buffer).position(buffer1.position() + 4)
                // 'meta' table tag
                if (1835365473 == tag) {
                    metaOffset = offset
                    break
                }
                index++
            }
            if (metaOffset != -1L) {
                // The meta offset is counted from the buffer start, so the skip is its distance
                // from the position reached after the scan.
                val skip = (metaOffset - buffer1.position()).toInt()
                (buffer1 as Buffer).position(buffer1.position() + skip)
                (buffer1 as Buffer).position(buffer1.position() + 12)
                val entryCount = buffer1.int.toLong() and 0xffffffffL
                var entry = 0
                // Each entry holds a tag, an offset and a third value that is read only to
                // advance. Non-emoji entries are skipped and the first emoji entry wins. Its
                // offset is relative to the meta table, so the jump adds metaOffset.
                while (entry < entryCount) {
                    val tag = buffer1.int
                    val offset = buffer1.int.toLong() and 0xffffffffL
                    buffer1.int
                    // 'Emji' and 'emji' entry tags
                    if (1164798569 != tag && 1701669481 != tag) {
                        entry++
                        continue
                    }
                    (buffer1 as Buffer).position((offset + metaOffset).toInt())
                    val table = MetadataBox()
                    // The directory fields are big-endian, but the data the box points into is
                    // read little-endian. The int at the entry gives the root table's distance
                    // from there, the int at the root gives how far back its vtable starts, and
                    // the vtable's first short is its size. An entry at 1000 holding 12 puts the
                    // root at 1012, and if that holds 6 the vtable starts at 1006.
                    buffer1.order(ByteOrder.LITTLE_ENDIAN)
                    val rootOffset = buffer1.getInt(buffer1.position())
                    val tablePosition = buffer1.position() + rootOffset
                    table.buffer = buffer1
                    table.position = tablePosition
                    val vtableStart = tablePosition - buffer1.getInt(tablePosition)
                    table.vtableStart = vtableStart
                    table.vtableSize = (table.buffer as ByteBuffer).getShort(vtableStart).toInt()
                    return table
                }
            }
            // Reached when there is no meta table or the table has no emoji entry.
            throw IOException("Cannot read metadata.")
        }

        /**
         * From API 23 the call goes to ApiCompat. Below that, the private mOverlapAnchor field is
         * looked up once and cached, and a missing field is only logged. A failed set is logged
         * without clearing the cached field, so later calls keep trying to set it.
         */
        fun setOverlapAnchor(popup: AnchorPopup, overlap: Boolean) {
            if (Build.VERSION.SDK_INT >= 23) {
                ApiCompat.setOverlapAnchor(popup, overlap)
                return
            }
            if (!overlapAnchorFetched) {
                try {
                    val declared = PopupWindow::class.java.getDeclaredField("mOverlapAnchor")
                    overlapAnchorField = declared
                    declared.isAccessible = true
                } catch (e: NoSuchFieldException) {
                    Log.i("PopupWindowCompatApi21", "Could not fetch mOverlapAnchor field from PopupWindow", e)
                }
                overlapAnchorFetched = true
            }
            val field = overlapAnchorField
            if (field != null) {
                try {
                    field.set(popup, overlap)
                } catch (e: IllegalAccessException) {
                    Log.i("PopupWindowCompatApi21", "Could not set overlap anchor field in PopupWindow", e)
                }
            }
        }

        /**
         * Integer arithmetic scales the color's alpha by alpha/255 and truncates. A color alpha of
         * 200 with alpha 128 gives 25600 / 255 = 100, while 255 with 255 keeps 255.
         */
        fun scaleAlpha(color: Int, alpha: Int): Int =
            ColorHelper.withAlpha(color, Color.alpha(color) * alpha / 255)

        /**
         * Finds content providers that answer the emoji-font intent and takes the first one whose
         * application has the checked flag. It builds a font request from that provider's
         * authority, package and signatures and wraps a FontLoader for it in an EmojiConfig. It
         * returns null when no provider qualifies or its package cannot be found.
         */
        fun createEmojiConfig(context: Context): EmojiConfig? {
            val reader: SignatureReader = if (Build.VERSION.SDK_INT >= 28) SignatureApi28(11) else SignatureReader(11)
            val packageManager = context.packageManager
            requireNonNull(packageManager, "Package manager required to locate emoji font provider")
            val intent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
            var info: ProviderInfo? = null
            for (resolveInfo in packageManager.queryIntentContentProviders(intent, 0)) {
                val providerInfo = resolveInfo.providerInfo ?: continue
                val applicationInfo = providerInfo.applicationInfo
                // only system-installed providers are accepted
                if (applicationInfo != null && (applicationInfo.flags and 1) == 1) {
                    info = providerInfo
                    break
                }
            }
            val request: EmojiFontRequest? = if (info != null) {
                try {
                    val authority = info.authority
                    val packageName = info.packageName
                    val signatures = reader.getSignatures(packageManager, packageName)
                    val list = ArrayList<ByteArray>()
                    for (signature in signatures) {
                        list.add(signature.toByteArray())
                    }
                    // Every signature goes into one inner list, so the request carries a single
                    // certificate set that holds all of the package's signatures.
                    val certificates = Collections.singletonList(list)
                    EmojiFontRequest(authority, packageName, "emojicompat-emoji-font", certificates)
                } catch (e: PackageManager.NameNotFoundException) {
                    // The exception is logged and produces no request, so the method returns null
                    // instead of throwing.
                    Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                    null
                }
            } else {
                null
            }
            return if (request != null) EmojiConfig(FontLoader(context, request)) else null
        }

        /**
         * Runs only below API 28; from API 28 on it returns false. Per-view state lives in a
         * KeyTag stored as a view tag and created on first use. When the same KeyEvent object
         * arrives twice in a row, the second call finds it in lastDispatchedEvent and returns
         * false. Otherwise the method returns true whenever the key code has a captured view
         * reference, even if that view is gone or detached.
         */
        fun preDispatchUnhandledKey(view: View, event: KeyEvent): Boolean {
            if (Build.VERSION.SDK_INT < 28) {
                var tag = view.getTag(2131296855) as KeyTag?
                var reference: WeakReference<View>? = null
                if (tag == null) {
                    tag = KeyTag()
                    tag.viewsWithListeners = null
                    tag.capturedKeys = null
                    tag.lastDispatchedEvent = null
                    view.setTag(2131296855, tag)
                }
                val lastEvent = tag.lastDispatchedEvent
                // The check compares identity through a weak reference. A new event object with
                // equal values still counts as new, and a collected event no longer matches.
                if (lastEvent == null || lastEvent.get() !== event) {
                    tag.lastDispatchedEvent = WeakReference(event)
                    var capturedKeys = tag.capturedKeys
                    if (capturedKeys == null) {
                        capturedKeys = SparseArray()
                        tag.capturedKeys = capturedKeys
                    }
                    // For an event with action 1 the capture entry is looked up and removed, so
                    // once that event has been seen the key no longer counts as captured. Events
                    // with other actions only read the entry.
                    if (event.action == 1) {
                        val index = capturedKeys.indexOfKey(event.keyCode)
                        if (index >= 0) {
                            reference = capturedKeys.valueAt(index)
                            capturedKeys.removeAt(index)
                        }
                    }
                    if (reference == null) {
                        reference = capturedKeys.get(event.keyCode)
                    }
                    if (reference != null) {
                        val target = reference.get()
                        if (target != null && target.isAttachedToWindow) {
                            val listeners = target.getTag(2131296856) as ArrayList<*>?
                            if (listeners != null) {
                                val last = listeners.size - 1
                                if (last >= 0) {
                                    // stored listeners can never be cast to the listener type here
                                    listeners[last]!!.javaClass
                                    throw ClassCastException()
                                }
                            }
                        }
                        return true
                    }
                }
            }
            return false
        }

        /**
         * A null handler means nothing is dispatched and false is returned, and from API 28 the
         * handler alone dispatches. Below that, an Activity gets a user-interaction call and a
         * chance for its action bar's menu key handling, and a Dialog first offers the event to
         * its reflected key listener. Both then try the window, the unhandled-key hook on the
         * decor view, and finally KeyEvent.dispatch with the callback as receiver. Any other
         * callback tries the given view's hook, then the handler.
         */
        fun dispatchKeyToCallback(handler: KeyEventHandler?, view: View?, callback: Window.Callback?, event: KeyEvent): Boolean {
            var handled = false
            if (handler != null) {
                if (Build.VERSION.SDK_INT >= 28) {
                    return handler.superDispatchKeyEvent(event)
                }
                if (callback is Activity) {
                    callback.onUserInteraction()
                    val window = callback.window
                    if (window.hasFeature(8)) {
                        val actionBar = callback.actionBar
                        if (event.keyCode == 82 && actionBar != null) {
                            if (!onMenuKeyEventFetched) {
                                try {
                                    // The method is looked up on the first action bar's runtime
                                    // class and cached in the companion, so that result is used
                                    // for every later action bar.
                                    onMenuKeyEventMethod = actionBar.javaClass.getMethod("onMenuKeyEvent", KeyEvent::class.java)
                                } catch (e: NoSuchMethodException) {
                                    // not available on this action bar
                                }
                                onMenuKeyEventFetched = true
                            }
                            val method = onMenuKeyEventMethod
                            if (method != null) {
                                try {
                                    val result = method.invoke(actionBar, event)
                                    if (result != null) {
                                        // Reflection failures leave handled false, so the event
                                        // continues down the normal window path.
                                        handled = result as Boolean
                                    }
                                } catch (e: IllegalAccessException) {
                                } catch (e: InvocationTargetException) {
                                }
                            }
                            if (handled) {
                                return true
                            }
                        }
                    }
                    // result stays true when the window or the unhandled-key hook consumed the
                    // event; only KeyEvent.dispatch can make it false.
                    var result = true
                    if (!window.superDispatchKeyEvent(event)) {
                        val decorView = window.decorView
                        if (!ViewHelpers.dispatchUnhandledBeforeHierarchy(decorView, event)) {
                            result = event.dispatch(callback, decorView?.keyDispatcherState, callback)
                        }
                    }
                    return result
                }
                if (callback is Dialog) {
                    if (!dialogKeyListenerFetched) {
                        try {
                            val declared = Dialog::class.java.getDeclaredField("mOnKeyListener")
                            dialogKeyListenerField = declared
                            declared.isAccessible = true
                        } catch (e: NoSuchFieldException) {
                            // not available on this platform
                        }
                        dialogKeyListenerFetched = true
                    }
                    val field = dialogKeyListenerField
                    val listener: DialogInterface.OnKeyListener? = if (field != null) {
                        try {
                            field.get(callback) as DialogInterface.OnKeyListener?
                        } catch (e: IllegalAccessException) {
                            null
                        }
                    } else {
                        null
                    }
                    var result = true
                    // A listener that returns true ends dispatch with true. A missing or
                    // unreadable listener field falls through to the window path.
                    if (listener == null || !listener.onKey(callback, event.keyCode, event)) {
                        // A dialog whose window is null throws NullPointerException here.
                        val window = callback.window!!
                        if (!window.superDispatchKeyEvent(event)) {
                            val decorView = window.decorView
                            if (!ViewHelpers.dispatchUnhandledBeforeHierarchy(decorView, event)) {
                                result = event.dispatch(callback, decorView?.keyDispatcherState, callback)
                            }
                        }
                    }
                    return result
                }
                // && binds tighter than ||. The view hook is tried only for a non-null view, and
                // the handler gets the event whenever the hook did not take it.
                if (view != null && ViewHelpers.dispatchUnhandledBeforeHierarchy(view, event) || handler.superDispatchKeyEvent(event)) {
                    return true
                }
            }
            return false
        }

        /**
         * From API 23 the drawable comes from ApiCompat. Below that, the private mButtonDrawable
         * field is read by reflection, and a missing field or a failed read gives null. A failed
         * read also drops the cached field for good, because buttonDrawableFetched stays true.
         */
        fun getButtonDrawable(button: CompoundButton): Drawable? {
            if (Build.VERSION.SDK_INT >= 23) {
                return ApiCompat.getButtonDrawable(button)
            }
            if (!buttonDrawableFetched) {
                try {
                    val declared = CompoundButton::class.java.getDeclaredField("mButtonDrawable")
                    buttonDrawableField = declared
                    declared.isAccessible = true
                } catch (e: NoSuchFieldException) {
                    Log.i("CompoundButtonCompat", "Failed to retrieve mButtonDrawable field", e)
                }
                buttonDrawableFetched = true
            }
            val field = buttonDrawableField
            if (field != null) {
                try {
                    return field.get(button) as Drawable?
                } catch (e: IllegalAccessException) {
                    Log.i("CompoundButtonCompat", "Failed to get button drawable via reflection", e)
                    buttonDrawableField = null
                    return null
                }
            }
            return null
        }

        /**
         * The attribute is resolved against the view's context. A value backed by a resource id is
         * loaded as a color resource; otherwise the raw data is returned as an inline color.
         */
        fun getViewThemeColor(view: View, attr: Int): Int {
            val context = view.context
            val value = ThemeAttrs.resolveOrThrow(attr, view.context, view.javaClass.canonicalName)
            val resourceId = value.resourceId
            if (resourceId != 0) {
                return ContextColors.getColor(context, resourceId)
            }
            return value.data
        }

        /**
         * Below API 31 the effect is not queried and 0 is returned.
         */
        fun getDistance(effect: EdgeEffect): Float {
            if (Build.VERSION.SDK_INT >= 31) {
                return EdgeEffectApi31.getDistance(effect)
            }
            return 0.0f
        }
    }
}
