/*
 * Suspending wrapper that passes the cursor to PhoneEvidenceClient.fetchSnapshot and returns its
 * snapshot unchanged.
 */
package app.phone

import app.compass.PhoneEvidenceClient
import app.compass.PhoneEvidenceSnapshot

class FetchBackgroundSuspend(val fetcher: PhoneEvidenceClient) {
    suspend operator fun invoke(cursor: Long): PhoneEvidenceSnapshot = fetcher.fetchSnapshot(cursor)
}
