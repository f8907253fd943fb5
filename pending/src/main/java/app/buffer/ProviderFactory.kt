// Moved out of src/main/java/app/buffer/ProviderFactory.kt: its kinds 3, 18 and 23-28 and the
// GeneratedDescriptor constructor, copies of kotlinx-serialization internals (lazy serializer
// holders, builtin serializer modules) that no caller reaches and that need the library's internal
// classes. Kept as text only.

package app.buffer

import app.sync.DiskAssistFileSerializer
import app.device.model.SatelliteSerializer
import app.serialization.BuiltinSerializers
import app.serialization.DelegatingSerializer
import app.serialization.GeneratedDescriptor
import app.serialization.ReferenceSerializer
import app.serializers.ArraySerializers
import app.serializers.MapSerializers
import app.serializers.NullableSerializers
import app.serializers.PrimitiveSerializers
import app.serializers.SetSerializers

// Members and branches of class ProviderFactory(kind) : Function0<Any?>

/**
 * The descriptor argument is never read; this constructor always selects kind 23, an empty builtin
 * serializer list.
 */
constructor(message: GeneratedDescriptor) : this(23)
        3 -> DelegatingSerializer(DiskAssistFileSerializer)
        18 -> ReferenceSerializer(SatelliteSerializer)
        23 -> BuiltinSerializers.fromList(ArrayList(0))
        24 -> ArraySerializers.instance
        25 -> MapSerializers.instance
        26 -> NullableSerializers.instance
        27 -> PrimitiveSerializers.instance
        28 -> SetSerializers.instance
