/*
 * Calibrates the yaw scale from GPS samples. Each accepted sample may first clear state after a
 * long gap, a config-signature change or a scale change. It may then apply one calibration step at
 * the first stop after arming, and finally extends or closes a chain of good samples for the turn
 * detector. The estimator window is saved to SharedPreferences under the config signature and
 * restored on the first sample when the signature still matches. Only a STEP decision writes
 * dr_yaw_scale, and switching the toggle off rolls the scale back. The four public entry points
 * are synchronized on the object and return early, or return empty text, while appContext is null.
 */
package app.turn.model

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import app.buffer.CarSourceRegistry
import app.buffer.HeadingTracker
import app.buffer.loadEffectiveConfig
import app.compass.MotionTracker
import app.format.ListFormatter
import app.log.Logger
import app.prefs.PrefsNames
import app.setup.getPrefBoolean
import app.setup.getPrefString
import app.setup.putPrefString
import app.state.CalibStateHolder
import app.tracking.DrEventLog
import app.turn.model.YawCalibrator2 as TurnDetector
import java.util.Locale

/**
 * Автокалибровка YAW_SCALE по поворотам: копит окно поворотов и, если тумблер
 * включён, на первой остановке поездки делает шаг коэффициента в `dr_yaw_scale`.
 */
object YawCalibrator {

    /**
     * Written by setEnabled(true) with the scale at that moment. It is read and removed by
     * setEnabled(false) to pick the rollback target.
     */
    private const val KEY_BASE_SCALE: String = "yawcal1_base_scale"
    /**
     * The window and the signature it was collected under are stored together, so restoreWindow
     * loads the window only for a matching config.
     */
    private const val KEY_WINDOW: String = "yawcal1_window"
    private const val KEY_SIG: String = "yawcal1_sig"
    /**
     * The previous scale and the time a step was applied are written only when a STEP is applied.
     * getDebugInfo reads them back.
     */
    private const val KEY_PREV_SCALE: String = "yawcal1_prev_scale"
    private const val KEY_APPLIED_MS: String = "yawcal1_applied_ms"
    /**
     * When the pref is unset, the toggle reads as on. Without a context it reads as off.
     */
    private const val KEY_CALIB1_AUTO: String = "dr_yaw_autocalib"
    private const val KEY_CALIB1_AUTO_DEFAULT: Boolean = true
    /**
     * The shared pref that both the calibration step and the toggle-off rollback overwrite.
     */
    private const val PREF_YAW_SCALE: String = "dr_yaw_scale"

    /** Минимальный интервал между сэмплами, мс. */
    private const val SCALE_DEBOUNCE_MS: Long = 900L

    /** Разрыв между сэмплами, после которого цепочка и отложенные повороты закрываются, мс. */
    private const val GPS_GAP_RESET_MS: Long = 300_000L

    /**
     * Speed below 0.5 m/s counts as a stop. A sample joins a chain only with speed above 3 m/s and
     * accuracy under 5 m.
     */
    private const val STOP_SPEED_MS: Double = 0.5
    private const val LO_SPEED_MS: Double = 3.0
    private const val ACC_MAX_M: Double = 5.0

    /** Максимальный разрыв внутри цепочки сэмплов, мс. */
    private const val CHAIN_GAP_MS: Double = 1600.0

    /** Минимальная длина цепочки для поиска поворотов. */
    private const val MIN_CHAIN_ROWS: Int = 5

    /** Через сколько секунд отложенный поворот закрывается. */
    private const val TURN_MAX_S: Double = 180.0

    /**
     * Tag for every event this object sends to DrEventLog.
     */
    private const val TAG: String = "yaw_calib"

    /**
     * Holds the queue that is persisted, restored, pruned and evaluated into a Decision.
     */
    internal val estimator: MotionTracker = MotionTracker(3)

    /**
     * Holds the current sample chain, pending turns, bias points and the last row times that
     * onSample keeps up to date.
     */
    private val turnDetector: TurnDetector = TurnDetector()

    /**
     * Контекст приложения; без него сэмплы и записи в prefs пропускаются.
     */
    internal var appContext: Context? = null

    /**
     * Последнее решение шага — для строки статуса.
     */
    internal var lastDecision: Decision? = null

    internal var pendingKind: CalibStep? = null

    /**
     * Время последнего принятого сэмпла, мс.
     */
    internal var lastSampleMs: Long = 0L

    /**
     * Коэффициент с четырьмя знаками после точки.
     */
    internal fun formatScale(v: Double): String = "%.4f".format(Locale.US, v)

    /**
     * Поля решения для событий `yaw_calib` и отладочной строки.
     */
    internal fun decisionToPairs(
        decision: Decision,
        currentScale: Double,
    ): List<Pair<String, Any?>> = listOf(
        "state" to decision.kind.name.lowercase(),
        "n" to decision.n,
        "r" to decision.nRight,
        "l" to decision.nLeft,
        "mad" to decision.madRel?.let(::formatScale),
        "rec" to decision.target?.let(::formatScale),
        "would_set" to decision.newScale?.let(::formatScale),
        "cur" to formatScale(currentScale),
        "profile" to formatScale(profileScale()),
    )

    /**
     * Starts PENDING. The gap reset and the config reset both zero its three counters and return
     * it to PENDING.
     */
    internal val calibState: CalibStateHolder = CalibStateHolder().apply { phase = CalibPhase.PENDING }

    /**
     * Текущий YAW_SCALE из конфига.
     */
    internal fun currentScale(): Double =
        appContext?.let { loadEffectiveConfig(it).yawScale.toDouble() } ?: HeadingTracker.yawScale.toDouble()

    /**
     * Turns the estimator queue into the stored string and parses it back in restoreWindow.
     */
    private val listEncoder = ListFormatter()

    /**
     * Тумблер автокалибровки.
     */
    internal fun isAutoCalibEnabled(): Boolean =
        appContext?.getPrefBoolean(KEY_CALIB1_AUTO, KEY_CALIB1_AUTO_DEFAULT) ?: false

    /**
     * Коэффициент профиля машины для текущего источника скорости.
     */
    internal fun profileScale(): Double = CarSourceRegistry.profileFor(
        appContext?.let { CarSourceRegistry.normalizeSourceKey(it.getPrefString("dr_speed_source", "ecarx")) }
            ?: "ecarx"
    ).defaultYawScale.toDouble()

    /**
     * Сигнатура конфига; при её смене окно сбрасывается.
     */
    private var lastSignature: String = ""

    /**
     * Only ever set to "pending" here. It appears as the sign= field of the debug line.
     */
    internal var statusLabel: String = "pending"

    internal var pendingScale: Double = Double.NaN

    /**
     * Joins the source key, yaw axis key, gyro units key and invert flag with '|', so changing any
     * of them changes the signature. It is empty only without a context.
     */
    internal fun configSignature(): String = appContext?.let { ctx ->
        val cfg = loadEffectiveConfig(ctx)
        val src = CarSourceRegistry.normalizeSourceKey(
            ctx.getPrefString("dr_speed_source", "ecarx")
        )
        "$src|${cfg.yawAxis.key}|${cfg.gyroUnits.key}|${cfg.gyroInvert}"
    } ?: ""

    /**
     * Человеческий статус калибровки для UI.
     */
    internal fun getStatusText(): String {
        // Returns empty text when there is no context or the toggle is off, so the UI can hide the
        // status.
        if (appContext == null || !isAutoCalibEnabled()) return ""
        // There is no decision until the first armed stop with the toggle on.
        val ds = lastDecision ?: return "Копит повороты"
        return when (ds.kind) {
            CalibStep.NOT_READY -> "Копит повороты: ${ds.n} из 50" +
                " (влево ${ds.nLeft}, вправо ${ds.nRight})"
            // A REJECTED decision is only reported. onSample writes nothing unless the kind is
            // STEP.
            CalibStep.REJECTED -> "Расчёт ${ds.target?.let(::formatScale)} далеко от профиля — не применяется," +
                " проверьте профиль машины"
            CalibStep.STEP -> "Подстраивает к ${ds.target?.let(::formatScale)}" +
                " — следующий шаг на первой стоянке поездки"
            CalibStep.HOLD -> "Коэффициент верен (расчёт ${ds.target?.let(::formatScale)})"
        }
    }

    /**
     * Шаг разрешён на первой остановке после взвода.
     */
    internal var armed: Boolean = true

    /**
     * Обработка GPS-сэмпла: сбросы окна, шаг коэффициента на остановке
     * и сбор цепочки сэмплов для поиска поворотов.
     */
    internal fun onSample(
        accuracyM: Double?,
        speedMs: Double?,
        bearingDeg: Double?,
        trusted: Boolean,
    ) {
        if (appContext == null) return
        // Wall-clock time drives the debounce, the gap check, row times and pruning. Event
        // timestamps use elapsedRealtime instead.
        val nowMs: Long = System.currentTimeMillis()
        // A sample less than 900 ms after the last accepted one is dropped without moving
        // lastSampleMs. Example: accepted at 10 000, then 10 500 is dropped and 10 950 passes.
        if (nowMs - lastSampleMs < SCALE_DEBOUNCE_MS) return
        // Example: samples at 0 and 400 000 ms are 400 000 ms apart, which is more than 300 000
        // ms, so the chain is closed before this sample is processed.
        if (lastSampleMs > 0 && nowMs - lastSampleMs > GPS_GAP_RESET_MS) {
            // Долгий разрыв: закрываем текущую цепочку и все отложенные повороты.
            val pending = turnDetector.pending
            val chain = turnDetector.samples
            // A chain of at least five rows is analyzed before it is discarded, so its turns are
            // not lost.
            if (chain.size >= MIN_CHAIN_ROWS) turnDetector.detectTurns()
            chain.clear()
            // Pending turns are handed to onTurn oldest first.
            pending.sortBy { it.timeMs() }
            for (turn in pending) turnDetector.onTurn(turn)
            pending.clear()
            turnDetector.biasPoints.clear()
            // Clearing lastRowMs makes the next good sample start a new chain.
            turnDetector.lastRowMs = null
            turnDetector.timeMs = Double.NEGATIVE_INFINITY
            calibState.turnCount = 0
            calibState.invertedCount = 0
            calibState.consistentCount = 0
            calibState.phase = CalibPhase.PENDING
            // Re-arming lets the next stop, as a new trip, run another step.
            armed = true
        }
        lastSampleMs = nowMs
        // Reading and zeroing rawDyaw gives each row the yaw accumulated since the previous
        // accepted sample. Samples dropped by the debounce leave it accumulating.
        val rawDt: Double = HeadingTracker.rawDyaw
        HeadingTracker.rawDyaw = 0.0
        val sig: String = configSignature()
        // The first sample takes back the window saved under the same signature.
        if (lastSignature.isEmpty()) restoreWindow(sig)
        if (sig != lastSignature) {
            // The event carries the old and new signature and the window size before it is
            // cleared.
            DrEventLog.emitWithCap(SystemClock.elapsedRealtime(), TAG, listOf(
                "reset" to "config", "from" to lastSignature, "to" to sig, "n" to estimator.queue.size,
            ))
            // lastSignature stays empty if restoreWindow found no match, so this branch runs on
            // the first sample too.
            lastSignature = sig
            estimator.queue.clear()
            turnDetector.samples.clear()
            turnDetector.pending.clear()
            turnDetector.biasPoints.clear()
            turnDetector.lastRowMs = null
            turnDetector.timeMs = Double.NEGATIVE_INFINITY
            calibState.turnCount = 0
            calibState.invertedCount = 0
            calibState.consistentCount = 0
            calibState.phase = CalibPhase.PENDING
            statusLabel = "pending"
            pendingKind = null
            // Saving right away stores the new signature with an empty window, so a restart does
            // not load data from the old config.
            persistWindow()
        }
        // Смена YAW_SCALE делает накопленные цепочки неверными — сбрасываем их.
        val sc: Double = currentScale()
        // Example: lastScale 1.0200 and sc 1.0250 differ by 0.005, more than 1e-6, so chains,
        // pending turns and bias points are cleared. The estimator queue is kept.
        if (!lastScale.isNaN() && kotlin.math.abs(sc - lastScale) > 0.000001) {
            turnDetector.samples.clear()
            turnDetector.pending.clear()
            turnDetector.biasPoints.clear()
            turnDetector.lastRowMs = null
            turnDetector.timeMs = Double.NEGATIVE_INFINITY
        }
        lastScale = sc
        val stopped: Boolean = speedMs != null && speedMs < STOP_SPEED_MS
        // Disarming comes first, so only the first stopped sample runs this block until the object
        // is re-armed, whether or not a step is applied.
        if (armed && stopped) {
            armed = false
            val ctx = appContext
            if (ctx != null && isAutoCalibEnabled()) {
                estimator.prune(System.currentTimeMillis().toDouble())
                val beforeScale: Double = currentScale()
                val decision = estimator.evaluate(beforeScale, profileScale())
                lastDecision = decision
                // Other kinds are only kept in lastDecision for the status text.
                if (decision.kind == CalibStep.STEP) {
                    val newScale = decision.newScale
                    if (newScale != null) {
                        val scaleStr = formatScale(newScale)
                        ctx.putPrefString(PREF_YAW_SCALE, scaleStr)
                        ctx.getSharedPreferences(PrefsNames.fileName(ctx), 0).edit()
                            .putString(KEY_PREV_SCALE, formatScale(beforeScale))
                            .putLong(KEY_APPLIED_MS, System.currentTimeMillis())
                            .apply()
                        Logger.info(
                            "YawCalib: YAW_SCALE авто %s → %s (цель %s, n=%d)",
                            formatScale(beforeScale), scaleStr,
                            formatScale(decision.target ?: newScale), decision.n,
                        )
                        DrEventLog.emitWithCap(SystemClock.elapsedRealtime(), TAG, listOf(
                            "applied" to scaleStr,
                            "from" to formatScale(beforeScale),
                            "rec" to decision.target?.let(::formatScale),
                            "n" to decision.n,
                        ))
                    }
                }
            }
        }
        // huDyawDeg carries the yaw accumulated since the previous accepted sample.
        val row = Row(
            tMs = nowMs.toDouble(),
            accM = accuracyM,
            speedMs = speedMs,
            bearingDeg = bearingDeg,
            trusted = trusted,
            huDyawDeg = rawDt,
        )
        val ct: MutableList<Row> = turnDetector.samples
        // A flushSample row, with all values null and untrusted, is never good, so it always ends
        // the current chain.
        val good = (
            accuracyM != null && speedMs != null && bearingDeg != null
            && accuracyM < ACC_MAX_M && speedMs > LO_SPEED_MS && trusted
        )
        val lastTs: Double? = turnDetector.lastRowMs
        // Цепочка продолжается только хорошим сэмплом, пришедшим не позже CHAIN_GAP_MS после прошлого.
        if (good && ct.isNotEmpty() && lastTs != null
            && row.tMs - lastTs > 0.0 && row.tMs - lastTs <= CHAIN_GAP_MS
        ) {
            ct.add(row)
        } else {
            // If the chain is broken by a gap or a bad sample, it is analyzed if long enough, then
            // restarted with this row only when the row is good.
            if (ct.size >= MIN_CHAIN_ROWS) turnDetector.detectTurns()
            ct.clear()
            if (good) ct.add(row)
        }
        // These are updated for every accepted sample, good or not, so gaps are measured from the
        // last accepted sample.
        turnDetector.lastRowMs = row.tMs
        turnDetector.timeMs = row.tMs
        val pend: MutableList<TimedSample> = turnDetector.pending
        // With nothing pending, only the window is trimmed.
        if (pend.isEmpty()) {
            turnDetector.trimWindow()
            return
        }
        val firstCur = ct.firstOrNull()
        // An empty chain gives infinity, so only the age check decides.
        val firstT: Double = firstCur?.tMs ?: Double.POSITIVE_INFINITY
        val itr = pend.iterator()
        val dec = mutableListOf<TimedSample>()
        // Закрываем отложенные повороты старше TURN_MAX_S, если текущая цепочка началась позже.
        while (itr.hasNext()) {
            val cand = itr.next()
            // Example: a turn at 100 000 ms gets tEnd 280 000. It closes once timeMs reaches 280
            // 000 and the current chain, if there is one, started after that.
            val tEnd: Double = cand.timeMs() + TURN_MAX_S * 1000.0
            if (turnDetector.timeMs >= tEnd && firstT > tEnd) {
                dec.add(cand)
                itr.remove()
            }
        }
        // Closed turns go to onTurn in time order.
        if (dec.isNotEmpty()) dec.sortBy { it.timeMs() }
        for (c in dec) turnDetector.onTurn(c)
        turnDetector.trimWindow()
    }

    private var lastScale: Double = Double.NaN

    /**
     * Сохраняет сигнатуру конфига и окно в prefs.
     */
    internal fun persistWindow() {
        val ctx = appContext ?: return
        ctx.getSharedPreferences(PrefsNames.fileName(ctx), 0).edit()
            .putString(KEY_SIG, lastSignature)
            .putString(KEY_WINDOW, listEncoder.format(estimator.queue.toList()))
            .apply()
    }

    /**
     * Загружает окно, сохранённое под сигнатурой [sig].
     */
    private fun restoreWindow(sig: String) {
        val ctx = appContext ?: return
        val sp = ctx.getSharedPreferences(PrefsNames.fileName(ctx), 0)
        val json = sp.getString(KEY_WINDOW, null)
        if (sig.isEmpty() || sp.getString(KEY_SIG, null) != sig || json == null) return
        estimator.load(listEncoder.parse(json))
        lastSignature = sig
    }

    /**
     * Вход GPS-сэмпла.
     */
    @Synchronized
    fun addSample(accuracyM: Float, speedMs: Float, bearingDeg: Float, trusted: Boolean) {
        // Float inputs become non-null Doubles, so only flushSample passes nulls.
        onSample(
            accuracyM.toDouble(),
            speedMs.toDouble(),
            bearingDeg.toDouble(),
            trusted,
        )
    }

    /**
     * Пустой сэмпл: обрывает текущую цепочку.
     */
    @Synchronized
    fun flushSample() {
        // This call is still subject to the 900 ms debounce. Its null speed never counts as a
        // stop.
        onSample(null, null, null, false)
    }

    /**
     * Включение/выключение автокалибровки. При выключении коэффициент
     * откатывается к сохранённому при включении (`yawcal1_base_scale`)
     * или к профилю машины.
     */
    @Synchronized
    fun setEnabled(on: Boolean) {
        // Without a context there is nothing to save or roll back.
        val ctx = appContext ?: return
        val sp = ctx.getSharedPreferences(PrefsNames.fileName(ctx), 0)
        val current: Double = currentScale()
        if (on) {
            // The current scale is saved as the rollback base, and the next stop may step.
            sp.edit().putString(KEY_BASE_SCALE, formatScale(current)).apply()
            armed = true
            DrEventLog.emitWithCap(
                SystemClock.elapsedRealtime(), TAG,
                listOf("toggle" to "on", "base" to formatScale(current)),
            )
            return
        }
        val stored: String? = sp.getString(KEY_BASE_SCALE, null)
        // Only a positive numeric base is used. Otherwise the profile scale is the target.
        val base: Double? = stored?.toDoubleOrNull()?.takeIf { it > 0.0 }
        val target: Double = base ?: profileScale()
        // The base is removed even when no rollback write follows.
        sp.edit().remove(KEY_BASE_SCALE).apply()
        // Example: base 1.0200 and current 1.0350 trigger a write of 1.0200. Equal values within
        // 1e-6 skip the write and the events.
        if (kotlin.math.abs(target - current) < 0.000001) return
        ctx.putPrefString(PREF_YAW_SCALE, formatScale(target))
        Logger.info(
            "YawCalib: YAW_SCALE откат %s → %s (тумблер выключен, %s)",
            formatScale(current), formatScale(target),
            if (base != null) "до включения" else "профиль",
        )
        DrEventLog.emitWithCap(SystemClock.elapsedRealtime(), TAG, listOf(
            "applied" to formatScale(target),
            "from" to formatScale(current),
            "why" to "toggle_off",
            "to" to if (base != null) "base" else "profile",
        ))
    }

    /**
     * Отладочная строка `# YAW_CALIB=` с текущим решением и последним шагом.
     */
    @Synchronized
    fun getDebugInfo(): String {
        val ctx = appContext ?: return ""
        val currScale: Double = currentScale()
        // Computes a fresh decision without storing it in lastDecision or applying it;
        // prune still changes the estimator.
        estimator.prune(System.currentTimeMillis().toDouble())
        val decision: Decision = estimator.evaluate(currScale, profileScale())
        val sp: SharedPreferences = PrefsNames.open(ctx)
        val appliedRaw: Long = sp.getLong(KEY_APPLIED_MS, 0L)
        // A stored time of 0 means no step has been applied, so the prev and applied_ms fields are
        // left out.
        val applied: Long? = if (appliedRaw > 0) appliedRaw else null
        val lastApplied: String =
            if (applied != null) ",prev=${sp.getString(KEY_PREV_SCALE, null) ?: "none"},applied_ms=${applied}" else ""
        // The mode shows whether the current decision would be applied, based on the toggle.
        val perk = if (isAutoCalibEnabled()) "apply" else "log_only"
        val decStr = decisionToPairs(decision, currScale).joinToString(",") { "${it.first}=${it.second}" }
        // Example: # YAW_CALIB=mode=apply,state=hold,n=…,sign=pending followed by the optional
        // prev and applied_ms fields.
        return "# YAW_CALIB=mode=$perk,$decStr,sign=$statusLabel$lastApplied\n"
    }
}
