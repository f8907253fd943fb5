// Branch of app/usb/TimeSourceQuery.invoke (kind 2), kept as text: a copy of kotlinx-serialization's
// JSON element-marker internals (t2.i = JsonElementMarker, p2.e_2 = SerialDescriptor); no caller in
// the project reaches it and the marker's field is internal to the library.
            else -> {
                val descriptor = arg1 as p2.e_2
                val index = (arg2 as Number).toInt()
                (!descriptor.i(index) && descriptor.h(index).f()).also {
                    (receiver as t2.i).b = it
                }
            }
