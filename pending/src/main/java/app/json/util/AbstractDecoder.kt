/*
 * Provides an abstract kotlinx.serialization decoder that acts as both Decoder and
 * CompositeDecoder. Every element read is routed to a single-value read, and most single-value
 * reads throw, so subclasses supply only Long, Int, Byte and Short plus a set of future and record
 * hooks. Its companion builds a Json instance from Json.Default and checks each registered
 * polymorphic subclass before returning it, and it offers checks that a codec is the Json one. It
 * also holds Android view helpers that try a newer or reflective call first and record a failure
 * in process-wide flags, so later calls go straight to the fallback.
 */
package app.json.util

import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import futures.FutureListener
import futures.FutureWaiter
import futures.PendingFuture
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonImpl
import kotlinx.serialization.json.internal.JsonSerializersModuleValidator
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerialModuleImpl
import widget.ListItem

/**
 * Because beginStructure and decodeInline return this, nested classes and inline values are read
 * by the same instance and share whatever position state a subclass keeps.
 */
abstract class AbstractDecoder : Decoder, CompositeDecoder {
    companion object {
        /**
         * Shared by all instances; it is cleared after the first NoSuchMethodError below API 29,
         * after which suppressGroupLayout does nothing on those devices.
         */
        @JvmField
        var useGroupTransitions = true

        /**
         * Shared by both transition alpha methods; once false, both use View.alpha for the rest of
         * the process.
         */
        @JvmField
        var useAlphaProperty = true

        /**
         * Holds the reflective handle once it has been looked up; it stays null if the lookup
         * failed.
         */
        @JvmField
        var viewFlagsField: Field? = null

        /**
         * Set after the first lookup whether or not it succeeded, so the lookup is never repeated.
         */
        @JvmField
        var viewFlagsFieldFetched = false

        @JvmStatic
        fun createJson(builderAction: JsonBuilder.() -> Unit): Json {
            val default = Json.Default
            val defaultConfiguration = default.configuration

            val builder = JsonBuilder()
            builder.ignoreUnknownKeys = defaultConfiguration.ignoreUnknownKeys
            // The cast throws ClassCastException if the default module is not a SerialModuleImpl,
            // and it does so before builderAction runs.
            val module = default.serializersModule as SerialModuleImpl
            builder.builderAction()

            // Compares the default configuration rather than the builder, so this throws only when
            // Json.Default has an indent other than four spaces, whatever builderAction did.
            if (defaultConfiguration.prettyPrintIndent != "    ") {
                throw IllegalArgumentException("Indent should not be specified when default printing mode is used")
            }

            val conf = JsonConfiguration(
                ignoreUnknownKeys = builder.ignoreUnknownKeys,
                explicitNulls = defaultConfiguration.explicitNulls,
                prettyPrintIndent = defaultConfiguration.prettyPrintIndent,
                classDiscriminator = defaultConfiguration.classDiscriminator,
                useAlternativeNames = defaultConfiguration.useAlternativeNames,
                classDiscriminatorMode = defaultConfiguration.classDiscriminatorMode,
            )
            val json = JsonImpl(conf, module)

            // With an empty module there is nothing to validate, and the Json is returned as
            // built.
            if (module != EmptySerializersModule) {
                val validator = JsonSerializersModuleValidator(conf)

                // No contextual provider type is kept, so any contextual registration fails here
                val contextual = module.class2ContextualFactory.entries.iterator()
                // Only the first entry is looked at, and it throws either way:
                // NoWhenBranchMatchedException for a null value, ClassCastException otherwise.
                if (contextual.hasNext()) {
                    val entry = contextual.next()
                    if (entry.value == null) {
                        throw NoWhenBranchMatchedException()
                    }
                    throw ClassCastException()
                }

                // Each base class maps its subclasses to serializers; every pair is checked, and
                // the first failing one throws, so json is never returned.
                for ((_, serializers) in module.polyBase2Serializers) {
                    for ((actualClass, actualSerializer) in serializers) {
                        val discriminatorRequired = validator.isDiscriminatorRequired
                        val descriptor = actualSerializer.descriptor
                        val kind = descriptor.kind
                        // A subclass must be concrete: a serializer whose kind is itself
                        // polymorphic or contextual cannot stand as a single subclass.
                        if (kind is PolymorphicKind || kind == SerialKind.CONTEXTUAL) {
                            throw IllegalArgumentException(
                                "Serializer for ${actualClass.simpleName} can't be registered as a subclass for polymorphic serialization because its kind $kind is not concrete. To work with multiple hierarchies, register it as a base class."
                            )
                        }
                        // When a discriminator must be written, the value has to be an object that
                        // can carry the extra key, so lists, maps, primitives and enums are
                        // rejected.
                        if (discriminatorRequired && (kind == StructureKind.LIST || kind == StructureKind.MAP ||
                                    kind is PrimitiveKind || kind is SerialKind.ENUM)
                        ) {
                            throw IllegalArgumentException(
                                "Serializer for ${actualClass.simpleName} of kind $kind cannot be serialized polymorphically with class discriminator."
                            )
                        }
                        // For example, if the discriminator were "kind" and a subclass had an
                        // element named "kind", the written object would hold that key twice, so
                        // this throws.
                        if (discriminatorRequired) {
                            for (i in 0 until descriptor.elementsCount) {
                                val name = descriptor.getElementName(i)
                                if (name == validator.discriminator) {
                                    throw IllegalArgumentException(
                                        "Polymorphic serializer for $actualClass has property '$name' that conflicts with JSON class discriminator. You can either change class discriminator in JsonConfiguration, rename property with @SerialName annotation or fall back to array polymorphism"
                                    )
                                }
                            }
                        }
                    }
                }
            }
            return json
        }

        @JvmStatic
        fun Encoder.checkJsonEncoder() {
            // Returns normally for any JsonEncoder; the receiver is only checked, not converted.
            if (this is JsonEncoder) return
            throw IllegalStateException("This serializer can be used only with Json format." + "Expected Encoder to be JsonEncoder, got ${this::class}")
        }

        @JvmStatic
        fun Decoder.asJsonDecoder(): JsonDecoder = this as? JsonDecoder
            ?: throw IllegalStateException("This serializer can be used only with Json format." + "Expected Decoder to be JsonDecoder, got ${this::class}")

        @JvmStatic
        fun suppressGroupLayout(group: ViewGroup, suppress: Boolean) {
            // From API 29 the call is made directly with no catch; below that it is attempted only
            // while useGroupTransitions holds.
            if (Build.VERSION.SDK_INT >= 29) {
                ViewGroupUtilsApi29.suppressLayout(group, suppress)
            } else if (useGroupTransitions) {
                try {
                    ViewGroupUtilsApi29.suppressLayout(group, suppress)
                } catch (e: NoSuchMethodError) {
                    // The method was not found.
                    useGroupTransitions = false
                }
            }
        }
    }

    /**
     * The default accepts every item; subclasses can narrow it.
     */
    open fun accepts(item: ListItem): Boolean = true

    open fun getTransitionAlpha(view: View): Float {
        // A NoSuchMethodError on the first try turns the flag off, and this call and all later
        // ones return view.alpha.
        if (useAlphaProperty) {
            try {
                return TransitionAlphaHelper.getAlpha(view)
            } catch (e: NoSuchMethodError) {
                useAlphaProperty = false
            }
        }
        return view.alpha
    }

    open fun setTransitionAlpha(view: View, alpha: Float) {
        // On failure the flag is cleared and execution falls through, so this call still sets
        // view.alpha.
        if (useAlphaProperty) {
            try {
                TransitionAlphaHelper.setAlpha(view, alpha)
                return
            } catch (e: NoSuchMethodError) {
                useAlphaProperty = false
            }
        }
        view.alpha = alpha
    }

    open fun setViewFlags(view: View, flags: Int) {
        // The lookup of the private mViewFlags field runs at most once per process; if the field
        // is not found, the message is logged and the field stays null, making every later call a
        // no-op.
        if (!viewFlagsFieldFetched) {
            try {
                val field = View::class.java.getDeclaredField("mViewFlags")
                viewFlagsField = field
                field.isAccessible = true
            } catch (e: NoSuchFieldException) {
                Log.i("ViewUtilsApi19", "fetchViewFlagsField: ")
            }
            viewFlagsFieldFetched = true
        }
        viewFlagsField?.let { f ->
            try {
                // The bits of flags are ORed over the current value with its 0x0C bits cleared;
                // for instance, current 0x0D with 0x0C cleared is 0x01, and ORing flags 0x04 gives
                // 0x05. An IllegalAccessException leaves the view unchanged.
                val viewFlags = f.getInt(view)
                // 0x0C masks the visibility bits
                f.setInt(view, flags or (viewFlags and 0x0C.inv()))
            } catch (ignore: IllegalAccessException) { }
        }
    }

    /**
     * Double, Boolean, Char, String and Float reads all end in throwUnsupported unless a subclass
     * overrides them.
     */
    override fun decodeDouble(): Double = throwUnsupported()

    /**
     * Every serializable element read passes through this hook, so overriding it changes how
     * nested values are read without touching the element methods.
     */
    open fun <T> decodeSerializableElementValue(deserializer: DeserializationStrategy<T>): T =
        decodeSerializableValue(deserializer)

    /**
     * Returns Nothing, so each unsupported read type-checks as any result and always throws a
     * SerializationException naming the runtime class.
     */
    open fun throwUnsupported(): Nothing = throw SerializationException("${this::class} can't retrieve untyped values")

    override fun <T> decodeSerializableValue(deserializer: DeserializationStrategy<T>): T = deserializer.deserialize(this)

    /**
     * A no-op because beginStructure handed back this instance, so there is no nested decoder to
     * close.
     */
    override fun endStructure(descriptor: SerialDescriptor) {}

    /**
     * The element variants ignore descriptor and index and read the next value through the
     * matching single-value method.
     */
    override fun decodeDoubleElement(descriptor: SerialDescriptor, index: Int): Double = decodeDouble()

    override fun decodeBoolean(): Boolean = throwUnsupported()

    /**
     * Always true here, so nullable values are read as present unless a subclass overrides it.
     */
    override fun decodeNotNullMark(): Boolean = true

    override fun decodeChar(): Char = throwUnsupported()

    override fun <T> decodeSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: DeserializationStrategy<T>,
        previousValue: T?
    ): T = decodeSerializableElementValue(deserializer)

    override fun <T : Any> decodeNullableSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: DeserializationStrategy<T?>,
        previousValue: T?
    ): T? =
        if (deserializer.descriptor.isNullable || decodeNotNullMark()) decodeSerializableElementValue(deserializer)
        else null

    override fun decodeLongElement(descriptor: SerialDescriptor, index: Int): Long = decodeLong()

    override fun decodeBooleanElement(descriptor: SerialDescriptor, index: Int): Boolean = decodeBoolean()

    override fun decodeShortElement(descriptor: SerialDescriptor, index: Int): Short = decodeShort()

    override fun decodeCharElement(descriptor: SerialDescriptor, index: Int): Char = decodeChar()

    override fun decodeStringElement(descriptor: SerialDescriptor, index: Int): String = decodeString()

    override fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder = this

    override fun decodeIntElement(descriptor: SerialDescriptor, index: Int): Int = decodeInt()

    override fun decodeInline(descriptor: SerialDescriptor): Decoder = this

    override fun decodeString(): String = throwUnsupported()

    override fun decodeFloatElement(descriptor: SerialDescriptor, index: Int): Float = decodeFloat()

    override fun decodeInlineElement(
        descriptor: SerialDescriptor,
        index: Int
    ): Decoder = decodeInline(descriptor.getElementDescriptor(index))

    override fun decodeFloat(): Float = throwUnsupported()

    override fun decodeByteElement(descriptor: SerialDescriptor, index: Int): Byte = decodeByte()

    abstract fun casListeners(future: PendingFuture, update: FutureListener): Boolean

    abstract fun casValue(future: PendingFuture, expect: Any?, update: Any?): Boolean

    abstract fun casWaiters(future: PendingFuture, expect: FutureWaiter, update: FutureWaiter): Boolean

    abstract fun getAccessor(raw: Class<*>, field: Field): Method

    abstract fun getCanonicalRecordConstructor(raw: Class<*>): Constructor<*>

    abstract fun getRecordComponentNames(raw: Class<*>): Array<String>

    abstract fun isRecord(raw: Class<*>): Boolean

    abstract fun report(message: String)

    abstract fun putNext(waiter: FutureWaiter, newValue: FutureWaiter)

    abstract fun putThread(waiter: FutureWaiter, newValue: Thread)

    /**
     * These four are the only single-value reads subclasses must provide; the Long, Int, Short and
     * Byte element methods above call them directly.
     */
    abstract override fun decodeLong(): Long

    abstract override fun decodeInt(): Int

    abstract override fun decodeByte(): Byte

    abstract override fun decodeShort(): Short
}
