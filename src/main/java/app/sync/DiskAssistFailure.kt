/*
 * Module-internal IOException subtype, built from a message alone with no cause.
 */
package app.sync

import java.io.IOException

internal class DiskAssistFailure(
    message: String,
) : IOException(message)
