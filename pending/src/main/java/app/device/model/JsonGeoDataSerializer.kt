/*
 * Converts JsonGeoData to and from a structure with one required element, "location", whose value
 * LocationSerializer handles. Writing nests the location inside this structure. Reading loops over
 * element indices until -1, keeps the last location read and passes it with the seen mask to the
 * JsonGeoData constructor.
 */
package app.device.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object JsonGeoDataSerializer : GeneratedSerializer<JsonGeoData> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("org.velneno.hwgps.model.GeoHttpRequest.JsonGeoData", this, 1).apply {
            addElement("location", false)
        }

    override fun serialize(
        encoder: Encoder,
        value: JsonGeoData,
    ) {
        val composite = encoder.beginStructure(descriptor)
        composite.encodeSerializableElement(descriptor, 0, LocationSerializer, value.location)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): JsonGeoData {
        val composite = decoder.beginStructure(descriptor)
        var loopMask = 1
        // Bit set of the elements that were read
        var seen = 0
        var location: Location? = null
        while (loopMask != 0) {
            when (val index = composite.decodeElementIndex(descriptor)) {
                -1 -> loopMask = 0
                0 -> {
                    // The location read so far is passed as previousValue, so a repeated location
                    // element is decoded with the earlier result available.
                    location = composite.decodeSerializableElement(descriptor, 0, LocationSerializer, location)
                    seen = 1
                }
                else -> throw UnknownFieldException(index)
            }
        }
        composite.endStructure(descriptor)
        // With no location element in the input, location is still null here and seen is 0.
        return JsonGeoData(seen, location)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(LocationSerializer)
    }
}
