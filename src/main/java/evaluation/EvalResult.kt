package evaluation

/** Result of judging a recovery window: skipped (not enough data yet), passed or failed. */
abstract class EvalResult
