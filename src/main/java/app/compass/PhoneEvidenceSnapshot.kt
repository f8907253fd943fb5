/*
 * Records the outcome of one phone-evidence fetch: the evidence, status, fetch time, and optional
 * HTTP details.
 */
package app.compass

data class PhoneEvidenceSnapshot(
    val evidence: PhoneEvidence?,
    val status: PhoneFetchStatus,
    val fetchedAtMs: Long,
    val httpCode: Int? = null,
    val errorMessage: String? = null,
    val endpointUrl: String? = null,
)
