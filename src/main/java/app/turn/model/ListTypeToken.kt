package app.turn.model

import com.google.gson.reflect.TypeToken

/**
 * Captures the generic type `List<Entry>` so it is available at runtime.
 */
class ListTypeToken : TypeToken<List<Entry>>()
