package app.compass

/** Outcome of one phone-evidence fetch ([PhoneEvidenceSnapshot.status]). */
enum class PhoneFetchStatus {
    OFF,
    BACKOFF,
    OK,
    HTTP_ERR,
    NOT_PAIRED,
    PARSE_ERR,
    NET_ERR,
}
