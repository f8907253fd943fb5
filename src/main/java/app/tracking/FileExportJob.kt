/*
 * Reads the given track file through the location tracker in file export format.
 */
package app.tracking

import java.io.File

suspend fun exportFile(file: File) {
    LocationTracker.readTrackFile(file, ExportFormat.FILE)
}
