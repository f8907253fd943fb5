package app.turn.model

import com.google.gson.reflect.TypeToken as ReifiedType

/**
 * Captures the generic type `List<Entry>` so it is available at runtime.
 */
class ListTypeToken : ReifiedType<List<Entry>>()
