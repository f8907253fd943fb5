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
  private var config: Config? = null

  // Поток текущего состояния хинта
  private val _configFlow = MutableStateFlow<HintsConfig.State?>(null)
  val configFlow: StateFlow<HintsConfig.State?> = _configFlow.asStateFlow()

  /** Счётчик тиков, обновляемый через [scheduleTick]. */
  private val tickFlow = MutableStateFlow(0L)

  /** Launch a delayed update of [tickFlow] and increment it. */
  fun scheduleTick(delayMs: Long) {
    scope.launch {
      delay(delayMs)
      tickFlow.value = tickFlow.value + 1
    }
  }

  // Буфер хинтов, очищается при смене конфигурации
  private val hints = mutableListOf<Hint>()

  /** Возвращает сообщение для указанного процента из набора breakpoints. */
  private fun findHint(config: Config, pct: Int): String? {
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
    scope.launch { _configFlow.value = HintsConfig.RefreshState(config) }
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
    val hintSpec = findHint(currentConfig, percent) ?: _configFlow.value?.hintText ?: ""
    // The state is set in a coroutine on the main dispatcher, so observers see it only after this
    // call returns.
    scope.launch { _configFlow.value = HintsConfig.UpdatePercent(percent, hintSpec, currentConfig) }
  }
}
