package app.settings

import app.tracking.Tone

// Maps GNSS diagnostic data to display texts and tones.
object SignalStatusMapper {

    /** Compact button text + tone for [state]. */
    fun shortLabel(state: DataState): DiagVerdict = when (state) {
        DataState.OK -> DiagVerdict("✓", Tone.GOOD)
        DataState.SHORT -> DiagVerdict("✗ КЗ", Tone.BAD)
        DataState.OPEN -> DiagVerdict("⚠ Обрыв", Tone.WARN)
        DataState.OK_BY_SATS -> DiagVerdict("✓ по спутникам", Tone.GOOD)
        DataState.NO_SIGNAL -> DiagVerdict("нет сигнала", Tone.NEUTRAL)
        DataState.OK_BY_GAIN -> DiagVerdict("✓ по усилению", Tone.GOOD)
        DataState.ABSENT_BY_GAIN -> DiagVerdict("⚠ нет антенны", Tone.WARN)
        DataState.NO_DATA -> DiagVerdict("—", Tone.NEUTRAL)
    }

    /** Full text + tone for [state]. */
    fun longLabel(state: DataState): DiagVerdict = when (state) {
        DataState.OK -> DiagVerdict("✓ работает", Tone.GOOD)
        DataState.SHORT -> DiagVerdict("✗ короткое замыкание", Tone.BAD)
        DataState.OPEN -> DiagVerdict("✗ не подключена (обрыв)", Tone.WARN)
        DataState.OK_BY_SATS -> DiagVerdict("✓ работает · по спутникам", Tone.GOOD)
        DataState.NO_SIGNAL -> DiagVerdict("сигнала нет", Tone.NEUTRAL)
        DataState.OK_BY_GAIN -> DiagVerdict("✓ работает · по усилению", Tone.GOOD)
        DataState.ABSENT_BY_GAIN -> DiagVerdict(
            "✗ антенны нет · по усилению",
            Tone.WARN
        )
        DataState.NO_DATA -> DiagVerdict("нет данных от модуля", Tone.NEUTRAL)
    }

    /** Readout for the apply result [res]: all 'A' (optionally followed by a
     * final 'N') means applied, 'T' a failure, 'P' or '-' still in progress,
     * anything else a partial rejection.
     */
    fun applyResult(res: String?): DiagVerdict = when {
        res.isNullOrEmpty() -> DiagVerdict("—", Tone.NEUTRAL)
        // Must follow the empty check, because all{} is true for an empty string.
        res.all { it == 'A' } -> DiagVerdict("✓ применена", Tone.GOOD)
        // Needs at least three 'A' before the 'N'. "AAN" falls through to the later branches. 'T'
        // is checked before 'P'/'-', so a mix counts as a failure.
        res.length >= 4 && res.last() == 'N' && res.dropLast(1).all { it == 'A' } ->
            DiagVerdict("✓ применена", Tone.GOOD)
        'T' in res -> DiagVerdict(
            "⚠ сбой применения ($res) — перезагрузите модуль",
            Tone.BAD
        )
        'P' in res || '-' in res -> DiagVerdict("применяется… ($res)", Tone.NEUTRAL)
        else -> DiagVerdict("⚠ отвергнута частично ($res)", Tone.BAD)
    }

    /** GNSS frequency ranges, MHz. */
    @JvmField
    val gnssBands =
        listOf(1559.0f..1563.2f, 1573.4f..1577.5f, 1597.5f..1606.0f)

    /** True if the span of width [span] centered at [center] overlaps a GNSS band. */
    fun inGnssBand(center: Float, span: Float): Boolean {
        val lo = center - span / 2f; val hi = center + span / 2f
        // Inclusive overlap test. Center 1575 with span 10 covers 1570..1580 and hits
        // 1573.4..1577.5, and merely touching a band edge counts.
        return gnssBands.any { hi >= it.start && lo <= it.endInclusive }
    }

    /** Describes an interference peak at [center] MHz of width [span]. */
    fun describeSignal(sc: SampleConfig, center: Float, span: Float): DiagVerdict =
        when {
            // Order matters. A count under 20 is "clean" even inside a band, and an out-of-band
            // peak stays WARN even at 40 or more.
            sc.count < 20 -> DiagVerdict(
                "чисто · фон ${sc.background}", Tone.GOOD
            )
            !inGnssBand(center, span) -> DiagVerdict(
                "вне полос GNSS · %.1f МГц (+%d)".format(center, sc.count),
                Tone.WARN
            )
            sc.count >= 40 -> DiagVerdict(
                if (sc.bandwidth <= 8)
                    "⚠ сильная узкая · %.1f МГц (+%d)".format(center, sc.count)
                else
                    "⚠ сильная · %.1f МГц (+%d)".format(center, sc.count),
                Tone.BAD
            )
            else -> DiagVerdict(
                "умеренная · %.1f МГц (+%d)".format(center, sc.count),
                Tone.WARN
            )
        }

    /** Antenna state: a status code of 2/3/4 decides unless [lastStatus] ends
     *  in 'N' (length >= 4); otherwise [derived] is used when SNR data exists.
     */
    fun resolveState(
        stateRaw: Int?,
        hasCode: Boolean,
        lastStatus: String?,
        hasData: Boolean,
        hasSnr: Boolean,
        derived: DerivedState
    ): DataState {
        if (!hasData) return DataState.NO_DATA
        // A trailing 'N' on a status of four or more characters, the same rule as in applyResult,
        // makes the code ignored and the SNR-derived state used.
        if (hasCode && (lastStatus == null || lastStatus.length < 4 || lastStatus.last() != 'N')) {
            when (stateRaw) {
                2 -> return DataState.OK
                3 -> return DataState.SHORT
                4 -> return DataState.OPEN
            }
        }
        // Without SNR the result is NO_DATA even though data exists.
        if (!hasSnr) return DataState.NO_DATA
        // by position of [derived] in its enum
        return when (derived.ordinal) {
            // Reordering DerivedState silently changes this mapping. Ordinals above 4 throw.
            1 -> DataState.OK_BY_SATS
            3 -> DataState.OK_BY_GAIN
            4 -> DataState.ABSENT_BY_GAIN
            0, 2 -> DataState.NO_SIGNAL
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /** Coarse word for the best SNR ([maxSnr] null = no signal seen). */
    fun levelLabel(maxSnr: Float?): DiagVerdict = when {
        maxSnr == null -> DiagVerdict("нет сигнала", Tone.BAD)
        // Checked from the highest threshold down, so 30 gives "норма" and 17.9 gives "почти нет".
        maxSnr >= 38f -> DiagVerdict("отлично", Tone.GOOD)
        maxSnr >= 30f -> DiagVerdict("норма", Tone.GOOD)
        maxSnr >= 18f -> DiagVerdict("слабо", Tone.WARN)
        else -> DiagVerdict("почти нет", Tone.BAD)
    }

    /** Mean of the four best SNRs of used satellites, their max SNR, used and
     *  in-view counts and the number of used satellites with SNR >= 40.
     */
    fun summarize(rows: List<SatSample>): SnrStats {
        // Zero SNR is excluded here, but usedInFix below counts every in-use row, so it can exceed
        // the rows behind the averages.
        val seen = rows.filter { it.inUse && it.strength > 0 }
        // Fewer than four are averaged as they are: [45, 30] gives 37.5. Null when none qualify.
        val top = seen.map { it.strength }.sortedDescending().take(4)
        return SnrStats(
            top4AvgDbHz = top.takeIf { it.isNotEmpty() }?.average()?.toFloat(),
            maxDbHz = seen.maxOfOrNull { it.strength },
            usedCount = rows.count { it.inUse },
            totalCount = rows.size,
            strongCount = seen.count { it.strength >= 40 }
        )
    }

    /** Groups satellites by the first character of their id -> used/in-view counts. */
    fun groupByFirstChar(rows: List<SatSample>): Map<Char, SignalCount> =
        rows.filter { it.id.isNotEmpty() }
            .groupBy { it.id[0] }
            .mapValues { (_, s) -> SignalCount(s.count { it.inUse }, s.size) }
}
