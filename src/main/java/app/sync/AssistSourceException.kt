package app.sync

import java.io.IOException

/** An assist source could not deliver a file. */
class AssistSourceException(message: String) : IOException(message)
