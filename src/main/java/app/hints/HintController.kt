package app.hints

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object HintController {
  private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
  internal var config: Config? = null

  // Поток текущего состояния хинта
  internal val stateFlow = MutableStateFlow<State?>(null)
  val configFlow: StateFlow<State?> = stateFlow.asStateFlow()

  /** Счётчик тиков, обновляемый через [scheduleTick]. */
  internal val tickFlow = MutableStateFlow(0L)

  /** Launch a delayed update of [tickFlow] and increment it. */
  fun scheduleTick(delayMs: Long) {
    scope.launch {
      delay(delayMs)
      TickCounter()(this)
    }
  }

  // Буфер хинтов, очищается при смене конфигурации
  internal val hints = mutableListOf<String>()

  /** Возвращает сообщение для указанного процента из набора breakpoints. */
  internal fun findHint(config: Config, pct: Int): String? {
    if (pct !in 0..100) return null
    // Берём первую фазу
    val phase = config.phases.firstOrNull()
    // The highest threshold not above pct wins: with thresholds 0, 50 and 80 and pct 65, the 50
    // message is chosen. Below every threshold this gives null.
    val messages = phase?.breakpoints
      ?.filter { it.thresholdPct <= pct }
      // выбираем ближайший уже пройденный порог
      ?.maxByOrNull { it.thresholdPct }
      ?.message
    return messages
  }

  /** Инициализировать контроллер с конфигурацией */
  fun setConfig(config: Config) {
    this.config = config
    hints.clear()
    // Сообщаем наблюдателям текущую конфигурацию
    scope.launch { RefreshState(config)() }
  }

  /**
   * Показать/обновить хинт по текущему проценту прогресса (0..100).
   */
  fun showHint(progressPct: Int) {
    // Calls made before setConfig are ignored.
    val currentConfig = config ?: return
    // Out-of-range progress is clamped, so 130 becomes 100 and -5 becomes 0.
    val percent = progressPct.coerceIn(0, 100)
    // Без подходящего порога остаётся текст текущего хинта
    val hintSpec = findHint(currentConfig, percent) ?: stateFlow.value?.message ?: ""
    // The state is set in a coroutine on the main dispatcher, so observers see it only after this
    // call returns.
    scope.launch { UpdatePercent(percent, hintSpec, currentConfig)() }
  }

  /** Скрыть хинт через [delayMs]; конфигурация сбрасывается. */
  fun signal(delayMs: Long) {
    scope.launch { DelayedReset(delayMs)() }
  }
}
