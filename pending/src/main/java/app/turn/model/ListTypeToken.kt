package app.turn.model

import app.reflect.ReifiedType

/**
 * Captures the generic type `List<Entry>` so it is available at runtime.
 */
class ListTypeToken : ReifiedType<List<Entry>>()
