package app.settings

/** What the status page's banner shows; CHART is the plain page without a banner message. */
enum class BannerState { CHART, STATUS, READY, ALERT, ERROR, WARNING, PROMPT, PROGRESS }
