// Moved out of src/main/java/app/parcel/TypedParcelCreator.kt: kinds 0 and 15-29, copies of library
// Parcelables (MPAndroidChart Entry, Material BadgeState.State and datepicker classes, AbsSavedState
// subclasses, Fragment manager states, ActivityResult, IntentSenderRequest) that no caller uses. Text only.

import android.content.Intent
import android.content.IntentSender
import app.badge.BadgeParams
import app.intent.IntentResult
import app.intent.SenderIntentRequest
import app.parcel.holder.ParcelBackedEntry
import app.parcel.holder.ParcelBackedHolder
import app.parcel.item.ParcelBackedState
import app.parcel.item.ParcelableContainer
import app.parcel.item.ParcelableGroup
import app.parcel.item.ParcelableItem
import app.parcel.item.SimpleParcelItem
import app.value.ValueBundle
import app.view.ViewStateSaver
import com.google.android.material.datepicker.b_2
import com.google.android.material.datepicker.d_2
import com.google.android.material.datepicker.n_2
import java.util.Locale

// newArray
        0 -> Array<ScaleResult?>(size) { null }
        /**
         * Kinds 15 through 28 each map to one array type, and the else branch builds
         * ParcelBackedEntry arrays, so this branch set does not reject an unlisted kind.
         */
        15 -> Array<BadgeParams?>(size) { null }
        16 -> Array<ViewStateSaver?>(size) { null }
        17 -> Array<ValueBundle?>(size) { null }
        18 -> Array<ParcelableItem?>(size) { null }
        19 -> Array<ParcelableGroup?>(size) { null }
        20 -> Array<SimpleParcelItem?>(size) { null }
        21 -> Array<ParcelableContainer?>(size) { null }
        22 -> Array<ParcelBackedState?>(size) { null }
        23 -> Array<b_2?>(size) { null }
        24 -> Array<d_2?>(size) { null }
        25 -> Array<n_2?>(size) { null }
        26 -> Array<IntentResult?>(size) { null }
        27 -> Array<SenderIntentRequest?>(size) { null }
        28 -> Array<ParcelBackedHolder?>(size) { null }
        else -> Array<ParcelBackedEntry?>(size) { null }

// createFromParcel
        // The defaults are overwritten at once; only tag keeps its null when the int flag after
        // the floats is anything but 1.
        0 -> ScaleResult().also {
            it.scaleY = 0.0f
            it.tag = null
            it.scaleX = 0.0f
            it.scaleX = source.readFloat()
            it.scaleY = source.readFloat()
            // The int after the two floats is a presence flag: only the value 1 makes a Parcelable
            // tag follow, and any other value, such as 0, ends the reads for this kind.
            if (source.readInt() == 1) {
                it.tag = source.readParcelable<Parcelable>(Any::class.java.classLoader)
            }
        }
        /**
         * The defaults set here for maxAlpha (255), baseLabelSize, new and dynamic (-2) and
         * boolInt (true) are each replaced by a read later in this block, so the parcel's values
         * always win.
         */
        15 -> BadgeParams(0).also {
            it.maxAlpha = 255
            it.baseLabelSize = -2
            it.new = -2
            it.dynamic = -2
            it.boolInt = true
            // Reads must follow the writer's order exactly: width, then seven nullable Ints read
            // through readSerializable and cast as Int?, so a written null stays null while a
            // value of another type throws ClassCastException.
            it.width = source.readInt()
            it.boost = source.readSerializable() as Int?
            it.subLabel = source.readSerializable() as Int?
            it.tagText = source.readSerializable() as Int?
            it.held = source.readSerializable() as Int?
            it.hard = source.readSerializable() as Int?
            it.pickSelector = source.readSerializable() as Int?
            it.pickSampler = source.readSerializable() as Int?
            it.maxAlpha = source.readInt()
            // unitLabel sits between two readInt calls, so a writer that left it out would shift
            // every later field.
            it.unitLabel = source.readString()
            it.baseLabelSize = source.readInt()
            it.new = source.readInt()
            it.dynamic = source.readInt()
            it.applyPreferences = source.readString()
            it.displayCase = source.readString()
            it.compactCount = source.readInt()
            // The trailing block holds more nullable Serializable values: ten Ints, then boolInt
            // as Boolean?, locale as Locale? and visible as Boolean?.
            it.wallOffset = source.readSerializable() as Int?
            it.valueInterval = source.readSerializable() as Int?
            it.customBackground = source.readSerializable() as Int?
            it.customBorder = source.readSerializable() as Int?
            it.badgeGravity = source.readSerializable() as Int?
            it.maxCharacterCount = source.readSerializable() as Int?
            it.badgeRadius = source.readSerializable() as Int?
            it.alpha = source.readSerializable() as Int?
            it.extraOffset = source.readSerializable() as Int?
            it.extraOffset2 = source.readSerializable() as Int?
            it.boolInt = source.readSerializable() as Boolean?
            it.locale = source.readSerializable() as Locale?
            it.visible = source.readSerializable() as Boolean?
        }
        /**
         * The constructor receives the parcel before skip is read, so anything it reads comes
         * ahead of this trailing int.
         */
        16 -> ViewStateSaver(source).also { it.skip = source.readInt() }
        /**
         * readValue writes and reads its own type tag, so a null written here comes back as null
         * through the Int? cast.
         */
        17 -> ValueBundle(source).also { it.received = source.readValue(ValueBundle::class.java.classLoader) as Int? }
        18 -> ParcelableItem(source)
        19 -> ParcelableGroup(source)
        20 -> SimpleParcelItem().also {
            it.title = source.readString()
            it.value = source.readInt()
        }
        21 -> ParcelableContainer().also {
            // These placeholders are replaced by the reads below; createStringArrayList and
            // createTypedArrayList return null when a null list was written, so the fields can
            // still end up null.
            it.selectedKey = null
            it.stateKeys = ArrayList()
            it.groups = ArrayList()
            it.primaryKeys = source.createStringArrayList()
            it.secondaryKeys = source.createStringArrayList()
            // Nested arrays and lists are read with each element class's CREATOR, in the order
            // items, itemIndex, selectedKey, stateKeys, groups, entries, so the writer must use
            // the same element types and order.
            it.items = source.createTypedArray(ParcelableItem.CREATOR)
            it.itemIndex = source.readInt()
            it.selectedKey = source.readString()
            it.stateKeys = source.createStringArrayList()
            it.groups = source.createTypedArrayList(ParcelableGroup.CREATOR)
            it.entries = source.createTypedArrayList(SimpleParcelItem.CREATOR)
        }
        22 -> ParcelBackedState(source)
        /**
         * Locals are needed because the parcel holds three n_2 values, then a d_2, then an int,
         * while the b_2 constructor takes them as start, end, validator, openAt and that int.
         */
        23 -> {
            val start = source.readParcelable<n_2>(n_2::class.java.classLoader)
            val end = source.readParcelable<n_2>(n_2::class.java.classLoader)
            val openAt = source.readParcelable<n_2>(n_2::class.java.classLoader)
            val validator = source.readParcelable<d_2>(d_2::class.java.classLoader)
            b_2(start, end, validator, openAt, source.readInt())
        }
        24 -> d_2(source.readLong())
        /**
         * Kotlin evaluates arguments left to right, so the first int in the parcel becomes the
         * first argument to n_2.d.
         */
        25 -> n_2.d(source.readInt(), source.readInt())
        /**
         * An int flag guards the Intent: 0 gives null, and any other value makes Intent.CREATOR
         * read the Intent inline, with no class name before it as readParcelable would expect.
         */
        26 -> IntentResult(
            resultCode = source.readInt(),
            data = if (source.readInt() == 0) null else Intent.CREATOR.createFromParcel(source),
        )
        /**
         * The !! makes sender required and throws NullPointerException when a null IntentSender
         * was written, while fillInIntent may stay null.
         */
        27 -> SenderIntentRequest(
            sender = source.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!,
            fillInIntent = source.readParcelable<Intent>(Intent::class.java.classLoader),
            flagsMask = source.readInt(),
            flagsValues = source.readInt(),
        )
        /**
         * The constructor does all the reading for this kind; the else branch does the same for
         * ParcelBackedEntry, so any unlisted kind is parsed as that class.
         */
        28 -> ParcelBackedHolder(source)
        else -> ParcelBackedEntry(source)
