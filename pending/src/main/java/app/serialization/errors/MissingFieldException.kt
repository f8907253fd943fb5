/*
 * JSON error carrying the missing field names, a message and a cause.
 */
package app.serialization.errors

public class MissingFieldException internal constructor(
    public val missingFields: List<String>,
    message: String?,
    cause: MissingFieldException?,
) : JsonException(message, cause)
