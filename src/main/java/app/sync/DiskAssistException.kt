/*
 * Public IOException subtype that carries a message but no cause.
 */
package app.sync

import java.io.IOException

class DiskAssistException(message: String) : IOException(message)
