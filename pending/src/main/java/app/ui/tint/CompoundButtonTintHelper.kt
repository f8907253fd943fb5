/*
 * Tints either the button drawable of a compound button or the check mark of a check-mark view,
 * and loads a button's drawable, tint list and tint mode from its styled attributes. The two
 * has-flags gate the tinting: each apply method leaves the drawable alone unless at least one flag
 * is set. The second constructor reuses the same fields to hold JSON configuration values, which
 * toString prints when kind is 2. Each method casts view to the type it expects, so calling a view
 * method on a configuration instance throws ClassCastException.
 */
package app.ui.tint

import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.CompoundButton
import android.widget.TextView
import app.device.AssistData
import app.sync.CompatUtils
import attrs.StyleableAttrs
import compat.ViewAttributes
import graphics.TintWrapper
import json.PrintingMode
import resources.ChannelFactory

/**
 * Applies tints to a [CompoundButton] (kind 0) or a [ControlFlags] check mark view.
 * Kind 2 instead holds JSON configuration values, which [toString] prints.
 */
internal class CompoundButtonTintHelper {
    /**
     * Only the value 2 changes toString; the view constructor stores whatever kind the caller
     * passes.
     */
    @JvmField val kind: Int
    /**
     * A ColorStateList in the view form, applied only when hasTintList is true; the class
     * discriminator string in the configuration form.
     */
    @JvmField var tintList: Any?
    @JvmField var tintMode: Enum<*>?
    @JvmField var hasTintList: Boolean
    /**
     * In the configuration form hasTintList holds ignoreUnknownKeys and this flag holds
     * explicitNulls.
     */
    @JvmField var hasTintMode: Boolean
    /**
     * A TextView in the view form, the pretty-print indent string in the configuration form.
     */
    @JvmField val view: Any
    @JvmField var useAlternativeNames: Boolean = false

    /**
     * Starts with no tint and both flags false, so the apply methods do nothing until a flag is
     * set.
     */
    constructor(view: TextView, kind: Int) {
        this.kind = kind
        tintList = null
        tintMode = null
        hasTintList = false
        hasTintMode = false
        this.view = view
    }

    constructor(
        ignoreUnknownKeys: Boolean,
        explicitNulls: Boolean,
        prettyPrintIndent: String,
        classDiscriminator: String,
        useAlternativeNames: Boolean,
        classDiscriminatorMode: PrintingMode,
    ) {
        // Fixed at 2 so that toString prints the stored settings.
        kind = 2
        hasTintList = ignoreUnknownKeys
        hasTintMode = explicitNulls
        view = prettyPrintIndent
        tintList = classDiscriminator
        this.useAlternativeNames = useAlternativeNames
        tintMode = classDiscriminatorMode
    }

    /**
     * Returns early when the button has no drawable or neither flag is set. The drawable is
     * wrapped and mutated so the tint does not change other drawables sharing its constant state,
     * and the result is set back as the button drawable.
     */
    fun applyTint() {
        val view = this.view as CompoundButton
        val drawable = CompatUtils.getButtonDrawable(view)
        if (drawable != null && (hasTintList || hasTintMode)) {
            val tinted =
                TintWrapper.wrapDrawableForTint(drawable).mutate().apply {
                    if (hasTintList) setTintList(tintList as ColorStateList?)
                    if (hasTintMode) setTintMode(tintMode as PorterDuff.Mode?)
                    // Copies the view's current state onto a stateful drawable so the new drawable
                    // shows the right look at once.
                    if (isStateful) setState(view.drawableState)
                }

            view.buttonDrawable = tinted
        }
    }

    /**
     * Same steps as applyTint, applied to the view's check mark drawable.
     */
    fun applyCheckMarkTint() {
        val view = this.view as ControlFlags
        val checkMark = view.checkMarkDrawable
        if (checkMark != null && (hasTintList || hasTintMode)) {
            val tinted =
                TintWrapper.wrapDrawableForTint(checkMark).mutate().apply {
                    if (hasTintList) setTintList(tintList as ColorStateList?)
                    if (hasTintMode) setTintMode(tintMode as PorterDuff.Mode?)
                    if (isStateful) setState(view.drawableState)
                }
            view.checkMarkDrawable = tinted
        }
    }

    /**
     * Obtains the button's styled attributes and saves them as attribute data for the view, then
     * loads the drawable, tint list and tint mode. Recycling happens in finally, so the wrapper is
     * released even when loading throws.
     */
    fun loadFromAttributes(
        attrs: AttributeSet?,
        defStyleAttr: Int,
    ) {
        val view = this.view as CompoundButton
        val context = view.context
        val styleable = StyleableAttrs.CompoundButton
        val tintTypedArray = AssistData.obtain(context, attrs, styleable, defStyleAttr)
        val typedArray = tintTypedArray.typedArray as TypedArray
        ViewAttributes.saveAttributeData(view, view.context, styleable, attrs, tintTypedArray.typedArray as TypedArray, defStyleAttr)
        try {
            // Index 1 is tried first; index 0 is used when it is missing or can't be loaded.
            var buttonDrawableLoaded = false
            if (typedArray.hasValue(1)) {
                // A resource id of 0 means no resource, so nothing is loaded and index 0 is tried
                // next.
                val resourceId = typedArray.getResourceId(1, 0)
                if (resourceId != 0) {
                    try {
                        view.buttonDrawable = ChannelFactory.loadDrawable(view.context, resourceId)
                        buttonDrawableLoaded = true
                    } catch (ignored: Resources.NotFoundException) {
                        // Fall back to index 0 below.
                    }
                }
            }
            // Unlike at index 1, a NotFoundException here is not caught; it propagates once the
            // finally block has recycled the array.
            if (!buttonDrawableLoaded && typedArray.hasValue(0)) {
                val resourceId = typedArray.getResourceId(0, 0)
                if (resourceId != 0) {
                    view.buttonDrawable = ChannelFactory.loadDrawable(view.context, resourceId)
                }
            }
            if (typedArray.hasValue(2)) {
                // The tint list is read through the wrapper, not the raw TypedArray.
                view.buttonTintList = tintTypedArray.getColorStateList(2)
            }
            if (typedArray.hasValue(3)) {
                // Reads the mode as an int, -1 if the attribute holds none, and passes it to the
                // parser with a null fallback.
                view.buttonTintMode =
                    TintModeParser.parseTintMode(typedArray.getInt(3, -1), null)
            }
        } finally {
            tintTypedArray.recycle()
        }
    }

    /**
     * For kind 2, only ignoreUnknownKeys, explicitNulls, indent, discriminator,
     * useAlternativeNames and mode come from fields, and every other setting is written as a
     * constant. For example, the arguments (true, false, two spaces, "type", false, m) print
     * ignoreUnknownKeys=true, explicitNulls=false, prettyPrintIndent set to two spaces and
     * classDiscriminator='type'. Other kinds use Any.toString.
     */
    override fun toString(): String =
        when (kind) {
            2 ->
                "JsonConfiguration(encodeDefaults=false, ignoreUnknownKeys=" + hasTintList +
                    ", isLenient=false, allowStructuredMapKeys=false, prettyPrint=false, explicitNulls=" + hasTintMode +
                    ", prettyPrintIndent='" + (view as String) +
                    "', coerceInputValues=false, useArrayPolymorphism=false, classDiscriminator='" + (tintList as String) +
                    "', allowSpecialFloatingPointValues=false, useAlternativeNames=" + useAlternativeNames +
                    ", namingStrategy=null, decodeEnumsCaseInsensitive=false, allowTrailingComma=false, allowComments=false, classDiscriminatorMode=" +
                    (tintMode as PrintingMode) + ")"
            else -> super.toString()
        }
}
