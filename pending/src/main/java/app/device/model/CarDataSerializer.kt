/*
 * Converts GearDirection to and from a one-element structure whose only element, "speed", is an
 * Int at index 0. serialize writes that element between beginStructure and endStructure.
 * deserialize reads elements until the decoder reports that none remain, then builds GearDirection
 * from the seen mask and the speed it read.
 */
package app.device.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object CarDataSerializer : GeneratedSerializer<GearDirection> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("org.velneno.hwgps.model.GeoHttpRequest.CarData", this, 1).apply {
            addElement("speed", false)
        }

    override fun serialize(
        encoder: Encoder,
        value: GearDirection,
    ) {
        val composite = encoder.beginStructure(descriptor)
        composite.encodeIntElement(descriptor, 0, value.speed)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): GearDirection {
        val composite = decoder.beginStructure(descriptor)
        // Stays 1 until decodeElementIndex returns -1, which ends the loop; any index other than
        // -1 or 0 throws UnknownFieldException.
        var loopMask = 1
        // Bit set of the elements that were read
        var seen = 0
        var speed = 0
        while (loopMask != 0) {
            when (val index = composite.decodeElementIndex(descriptor)) {
                -1 -> loopMask = 0
                0 -> {
                    speed = composite.decodeIntElement(descriptor, 0)
                    seen = 1
                }
                else -> throw UnknownFieldException(index)
            }
        }
        composite.endStructure(descriptor)
        // If the input has no speed element, seen stays 0 and speed stays 0.
        return GearDirection(seen, speed)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(IntSerializer)
    }
}
