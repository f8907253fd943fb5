// Branch of app/device/DeferredTask.invoke (kinds 2 and up), kept as text: a copy of kotlinx-serialization's
// JsonNamesMap builder (buildDeserializationNamesMap: p2.e_2 = SerialDescriptor, s2.c_2 = Json, s2.s_2 = JsonNames,
// t2.j_2 naming-strategy and d_2 = JsonDecodingException internals); no caller in the project reaches it.
            else -> {
                val d = subject as e_2
                val codec = argument as c_2
                // Maps each alternate name to the index of the element that declares it.
                val builder = LinkedHashMap<String, Int>()
                val configuration = codec.a
                j_2.i(d, codec)
                val n = d.c()
                for (i in 0 until n) {
                    val annotations = d.g(i)
                    val value = ArrayList<Any>()
                    for (v in annotations) {
                        if (v is s_2) value.add(v)
                    }
                    // Elements with no s_2 annotation, or with more than one, contribute no names.
                    val nameAnn = value.singleOrNull() as s_2?
                    val alternateNames = nameAnn?.names
                    if (alternateNames == null) continue
                    for (name in alternateNames) {
                        val what =
                            if (d.getKind() == h_2.q) "enum value"
                            else "property"
                        // Any repeat throws, including a name listed twice on the same element,
                        // since it was already stored on the first pass.
                        if (builder.containsKey(name)) {
                            val originalName = d.d(builder.getValue(name))
                            throw d_2(
                                "The suggested name '$name' for $what ${d.d(i)} is already one of the names for $what " +
                                        "$originalName in $d"
                            )
                        }
                        builder[name] = i
                    }
                }
                // Returns the shared empty map when no names were collected.
                if (builder.isEmpty()) emptyMap<String, Int>() else builder
            }
