/*
 * Converts Subscription to and from a structure of three string elements, serial, date and sign,
 * at indices 0, 1 and 2. Writing hands the element work to Subscription's write$Self between
 * beginStructure and endStructure. Reading fills each string by its index and records which ones
 * arrived in a bit mask, which goes to the Subscription constructor.
 */
package app.device.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import org.velneno.hwgps.model.Subscription

object SubscriptionSerializer : GeneratedSerializer<Subscription> {
    /**
     * The element order here fixes the indices 0, 1 and 2 that deserialize and childSerializers
     * rely on.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("org.velneno.hwgps.model.Subscription", this, 3).apply {
            addElement("serial", false)
            addElement("date", false)
            addElement("sign", false)
        }

    override fun serialize(
        encoder: Encoder,
        value: Subscription,
    ) {
        val composite = encoder.beginStructure(descriptor)
        Subscription.`write$Self`(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): Subscription {
        val composite = decoder.beginStructure(descriptor)
        var loopMask = 1
        // Bit set of the elements that were read
        var seen = 0
        var serial: String?
        var date: String?
        var sign: String?
        serial = null
        date = serial
        sign = date
        while (loopMask != 0) {
            val index = composite.decodeElementIndex(descriptor)
            when (index) {
                -1 -> loopMask = 0
                0 -> {
                    serial = composite.decodeStringElement(descriptor, 0)
                    // Each element sets its own bit: serial 1, date 2, sign 4. Input holding
                    // serial and sign gives seen = 5 and leaves date null.
                    seen = seen or 1
                }
                1 -> {
                    date = composite.decodeStringElement(descriptor, 1)
                    seen = seen or 2
                }
                2 -> {
                    sign = composite.decodeStringElement(descriptor, 2)
                    seen = seen or 4
                }
                else -> throw UnknownFieldException(index)
            }
        }
        composite.endStructure(descriptor)
        // Any element missing from the input reaches the constructor as null.
        return Subscription(seen, serial, date, sign, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        val strSer = StringSerializer
        return arrayOf(strSer, strSer, strSer)
    }
}
