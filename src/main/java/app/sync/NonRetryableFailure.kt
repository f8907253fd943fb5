package app.sync

import java.io.IOException

/** A source failure that trying again will not fix; it settles the fallback like an answer. */
open class NonRetryableFailure(message: String) : IOException(message)
