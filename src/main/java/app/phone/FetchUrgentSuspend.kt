/*
 * Makes the same fetchSnapshot call as FetchBackgroundSuspend and returns the client's snapshot
 * unchanged.
 */
package app.phone

import app.compass.PhoneEvidenceClient
import app.compass.PhoneEvidenceSnapshot

class FetchUrgentSuspend(val fetcher: PhoneEvidenceClient) {
    suspend operator fun invoke(cursor: Long): PhoneEvidenceSnapshot = fetcher.fetchSnapshot(cursor)
}
