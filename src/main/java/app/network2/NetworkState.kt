package app.network2

/**
 * The main screen's tabs, in the order MainActivity lists them. PagerFragmentAdapter.createFragment
 * maps each to its page: MAIN the status summary, STATUS the page of the chosen connection type,
 * DETAILS the main settings page, DEBUG data collection, GNSS satellite statistics, LOG the log,
 * SETTINGS the preference screen, FAVORITES the about page.
 */
enum class NetworkState {
    MAIN,
    STATUS,
    DETAILS,
    DEBUG,
    GNSS,
    LOG,
    SETTINGS,
    FAVORITES
}
