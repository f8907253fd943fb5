/*
 * Runs one of ten vehicle polling loops, chosen by type, on a Handler owned by the matching
 * connector object. Each run reads from that owner's binder, car manager, sensor or reflected
 * proxy. Accepted values go to CarSensorHub, or to GwmAdapterInterface in the default branch. The
 * task then posts itself again with a fixed delay: 500 ms for type 0, 60 s for types 3 and 7, and
 * 1 s otherwise. A loop ends when its owner clears the handler or a flag the branch checks,
 * because an early return skips the repost.
 */
package app.buffer

import android.content.Context
import android.os.SystemClock
import app.log.Logger
import app.strings.StringDecoder
import app.tracking.DrEventLog
import kotlin.math.max

class PollTask(val type: Int) : Runnable {

    override fun run() {
        when (type) {
            0 -> {
                val binder = AdapterConnector.service
                // All reads are skipped while the binder is missing or dead, but the task still
                // reposts, so polling resumes once a live binder is stored in service.
                if (binder != null && binder.isBinderAlive) {
                    // Code 9 is used for float properties and code 2, through getIntProperty, for
                    // int ones. The current errorCode is passed back, so pushSpeed leaves it
                    // unchanged.
                    val speed = AdapterConnector.transactForResult(9, 559941888) { parcel ->
                        parcel.readFloat()
                    } as Float?
                    if (speed != null) AdapterConnector.pushSpeed(speed, CarSensorHub.errorCode)

                    val gear = AdapterConnector.getIntProperty(557843105)
                    // A raw gear value of 2 maps to REVERSE. Every other value, including unknown
                    // ones, maps to FORWARD.
                    if (gear != null) {
                        CarSensorHub.applyStatus(
                            "soueast_s09",
                            if (gear == 2) CarSourceKind.REVERSE else CarSourceKind.FORWARD,
                            gearStatus = gear,
                        )
                    }

                    // source is rebuilt on every poll from telemetrySignals. Each pair is written
                    // as second=first and the pairs are joined with |, so (5, "a") and (7, "b")
                    // give a=5|b=7.
                    CarSensorHub.source =
                        CarPropertyInterface.telemetrySignals.joinToString("|") { "${it.second}=${it.first}" }

                    // Each of these hub fields is updated only when its own transaction succeeds,
                    // so a failed read keeps the previous value.
                    AdapterConnector.getIntProperty(557844746)?.let { CarSensorHub.gearCount = it }
                    AdapterConnector.getIntProperty(557844745)?.let { CarSensorHub.lastErrorCount = it }
                    AdapterConnector.getIntProperty(557844744)?.let { CarSensorHub.sampleCount = it }
                    AdapterConnector.getIntProperty(557844747)?.let { CarSensorHub.sampleIndex = it }
                    (AdapterConnector.transactForResult(9, 559941893) { parcel ->
                        parcel.readFloat()
                    } as Float?)?.let { value ->
                        value.takeIf { !it.isNaN() && !it.isInfinite() }?.let { CarSensorHub.latency = it }
                    }
                }
                // The repost sits outside the binder check, so a dead binder does not end the
                // loop; only a null workerHandler does.
                AdapterConnector.workerHandler?.postDelayed(this, 500L)
            }
            1 -> {
                // Returning here without a repost is how this watchdog loop stops.
                if (CarSensorHub.pollHandler == null) return
                val now = SystemClock.elapsedRealtime()
                // The decision is made under the metrics lock and returned as a Tick. The reports
                // and sensor calls below run after the lock is released.
                val tick = synchronized(CarSensorHub.metrics) {
                    val m = CarSensorHub.metrics
                    // A firstMillis of 0 means nothing has been recorded yet, so no gap is
                    // measured.
                    if (m.firstMillis == 0L) {
                        Tick(false, false, Note.NONE, false)
                    } else {
                        // Example: lastMillis 10000 and now 13500 give a gap of 3500, which is at
                        // least 3000, so the quiet branch runs. When lastMillis is 0, the gap is
                        // measured from firstMillis instead.
                        val lastEvent = max(m.lastMillis, m.firstMillis)
                        val gap = now - lastEvent
                        if (m.lastMillis > 0L && gap < 3000L) {
                            if (m.quiet) {
                                m.quiet = false
                                // gapMillis spans from the start of the quiet spell to the event
                                // that ended it.
                                m.gapMillis = m.lastMillis - m.quietSince
                                Tick(false, false, Note.EVENTS_BACK, false)
                            } else {
                                Tick(false, false, Note.NONE, false)
                            }
                        } else if (gap < 3000L) {
                            // Only firstMillis is set, and it is less than 3000 ms old, so nothing
                            // changes yet.
                            Tick(false, false, Note.NONE, false)
                        } else {
                            var note = Note.NONE
                            // State is set only on entering the quiet period, so SILENT is noted
                            // once per quiet spell, not on every tick.
                            if (!m.quiet) {
                                m.quiet = true
                                m.quietSince = lastEvent
                                m.nextCheck = now + 60000L
                                // silentUntil never moves backwards. With lastMillis 10000 it
                                // becomes at least 15000, so resubscribing waits until five
                                // seconds after the last event. With no event yet, silentUntil is
                                // left as it is.
                                if (m.lastMillis > 0L) m.silentUntil = max(m.silentUntil, lastEvent + 5000L)
                                note = Note.SILENT
                            }
                            // The first report comes 60000 ms after entering quiet. After that,
                            // each report moves nextCheck 60000 ms forward, so report is true at
                            // most once a minute.
                            val resubscribe = now >= m.silentUntil
                            val report = now >= m.nextCheck
                            if (report) m.nextCheck = now + 60000L
                            Tick(true, resubscribe, note, report)
                        }
                    }
                }
                // These reports run outside the lock, so they read metrics after the decision has
                // been made.
                when (tick.note) {
                    Note.SILENT -> {
                        CarSensorHub.reportMetrics(
                            now, StringDecoder.decode(-8854936711901756355L),
                            listOf(
                                StringDecoder.decode(-8854936741966527427L) to
                                    DrEventLog.formatSeconds(CarSensorHub.metrics.durationAt(now)),
                                StringDecoder.decode(-8854936793506134979L) to
                                    (CarSensorHub.lastUpdateMillis > 0L).toString(),
                            ),
                        )
                    }
                    Note.EVENTS_BACK -> {
                        CarSensorHub.reportMetrics(
                            now, StringDecoder.decode(-8854936840750775235L),
                            listOf(
                                StringDecoder.decode(-8854936892290382787L) to
                                    DrEventLog.formatSeconds(CarSensorHub.metrics.gapMillis),
                            ) + CarSensorHub.snapshotValues(),
                        )
                        // After the EVENTS_BACK report, the direct-poll counters are reset, so
                        // each quiet spell starts its statistics from zero. Setting distance to 0
                        // also re-arms the one-time error log below.
                        CarSensorHub.distance = 0
                        CarSensorHub.tripCount = 0
                        CarSensorHub.tripDistance = 0
                        CarSensorHub.tripSpeed = Float.NaN
                        CarSensorHub.averageSpeed = 0f
                    }
                    Note.NONE -> Unit
                }
                // Only a Tick built in the quiet branch can enable this direct sensor read.
                if (tick.poll) {
                    val sensor = CarSensorHub.sensor
                    if (sensor != null) {
                        val value = try {
                            sensor.getSensorLatestValue(1048832)
                        } catch (t: Throwable) {
                            // distance counts both failures and successes, so only a failure on
                            // the first tick since the last reset is logged.
                            if (CarSensorHub.distance == 0) {
                                Logger.instance.error(t, StringDecoder.decode(-8854937016844434371L))
                            }
                            CarSensorHub.distance++
                            null
                        }
                        if (value != null) {
                            CarSensorHub.distance++
                            if (!value.isNaN() && !value.isInfinite() && value in 0f..100f) {
                                // Accepted readings lie in 0..100. tripCount counts them,
                                // tripDistance counts those above 0.5, tripSpeed keeps the latest
                                // one, and averageSpeed keeps the largest since the reset. A
                                // reading of 10 is forwarded with 37.2 as its second value.
                                CarSensorHub.tripCount++
                                if (value > 0.5f) CarSensorHub.tripDistance++
                                CarSensorHub.tripSpeed = value
                                if (value > CarSensorHub.averageSpeed) CarSensorHub.averageSpeed = value
                                CarSensorHub.onSpeedUpdate(StringDecoder.decode(-8854937205822995395L), value, value * 3.72f)
                            }
                        }
                    }
                }
                if (tick.resubscribe) {
                    // Resubscribing runs on any quiet tick where now has reached silentUntil. Its
                    // result and metrics.count are reported after touch(now).
                    val attached = CarSensorHub.initSensors()
                    CarSensorHub.metrics.touch(now)
                    CarSensorHub.reportMetrics(
                        now, StringDecoder.decode(-8854936948124957635L),
                        listOf(
                            StringDecoder.decode(-8854936973894761411L) to CarSensorHub.metrics.count,
                            StringDecoder.decode(-8854936982484696003L) to attached,
                        ),
                    )
                }
                if (tick.report) {
                    CarSensorHub.reportMetrics(now, StringDecoder.decode(-8854936995369597891L), CarSensorHub.snapshotValues())
                }
                CarSensorHub.pollHandler?.postDelayed(this, 1000L)
            }
            2 -> {
                // Checking this first lets a stopped hub end the loop without reposting.
                if (!CarSensorHub.running) return
                CarSensorHub.sensor?.let {
                    try {
                        val raw = it.getSensorLatestValue(1048832)
                        // sensorPollCount grows only on reads that return, whether valid or not.
                        // With a 1 s delay, logging on the first count and every 300th gives about
                        // one line per five minutes.
                        CarSensorHub.sensorPollCount++
                        if (!raw.isNaN() && !raw.isInfinite() && raw in 0f..100f) {
                            CarSensorHub.onSpeedUpdate(StringDecoder.decode(-8854938829320633283L), raw, raw * 3.72f)
                            if (CarSensorHub.sensorPollCount == 1 || CarSensorHub.sensorPollCount % 300 == 0) {
                                Logger.instance.info(
                                    StringDecoder.decode(-8854938893745142723L) + raw +
                                        StringDecoder.decode(-8854939069838801859L) + CarSensorHub.sensorPollCount + ")"
                                )
                            }
                        } else if (CarSensorHub.sensorPollCount == 1) {
                            Logger.instance.warn(
                                StringDecoder.decode(-8854938524377955267L) + raw +
                                    StringDecoder.decode(-8854938764896123843L)
                            )
                        }
                    } catch (t: Throwable) {
                        // A read that throws does not raise the counter. The error is logged only
                        // while the counter is 0, and setting it to 1 silences later failures.
                        if (CarSensorHub.sensorPollCount == 0) {
                            Logger.instance.error(t, StringDecoder.decode(-8854939125673376707L))
                            CarSensorHub.sensorPollCount = 1
                        }
                    }
                }
                CarSensorHub.workerHandler?.postDelayed(this, 1000L)
            }
            3 -> {
                // publishDiagnostics runs on every entry, including the last one. The next run is
                // scheduled only while initialized is true and connecting is false.
                CarPropertyInterface.publishDiagnostics()
                if (CarPropertyInterface.initialized && !CarPropertyInterface.connecting) {
                    CarPropertyInterface.mainHandler.postDelayed(this, 60000L)
                }
            }
            4 -> {
                if (!CarPropertyInterface.gacPollActive) return
                val manager = CarPropertyInterface.carManager
                if (manager != null) {
                    // as? Number turns a missing or non-numeric value into null. This value is
                    // forwarded without the 3.6 division used by types 0 and 5.
                    val speedNumber = CarPropertyInterface.readProperty(559940103, manager) as? Number
                    val speedKmh = speedNumber?.toFloat()
                    if (speedKmh != null && !speedKmh.isNaN() && !speedKmh.isInfinite() && speedKmh >= 0f) {
                        CarSensorHub.onSpeedUpdate("gac", speedKmh, null)
                    }
                }
                // The flag is checked again after the read, so a stop that happens during the read
                // is not undone by a repost.
                if (CarPropertyInterface.gacPollActive) {
                    CarPropertyInterface.gacHandler?.postDelayed(this, 1000L)
                }
            }
            5 -> {
                if (!CarPropertyInterface.geelyPollActive) return
                val nowPoll = SystemClock.elapsedRealtime()
                val last400 = CarPropertyInterface.lastSpeedTime
                val last207 = CarPropertyInterface.lastPerfSpeedTime
                // Property 291504647 is read only when the primary speed is older than 2000 ms or
                // has never been seen, and at most once per 1000 ms. Example: now 10000 and
                // lastSpeedTime 7500 make the primary stale, but lastPerfSpeedTime 9200 is only
                // 800 ms old, so this tick skips the read.
                val healthy400 = last400 != 0L && (nowPoll - last400) <= 2000L
                val fresh207 = last207 == 0L || (nowPoll - last207) >= 1000L
                if (!healthy400 && fresh207) {
                    val manager = CarPropertyInterface.carManager
                    if (manager != null) {
                        val kmh207 = CarPropertyInterface.readProperty(291504647, manager) as? Number
                        val value207 = kmh207?.toFloat()
                        if (value207 != null && !value207.isNaN() && !value207.isInfinite() && value207 >= 0f) {
                            // The timestamp advances only on a valid value, so a failed or invalid
                            // read is retried on the next tick.
                            CarPropertyInterface.lastPerfSpeedTime = nowPoll
                            CarPropertyInterface.speedSource = "207kmh"
                            CarPropertyInterface.poll207Count.incrementAndGet()
                            CarSensorHub.onSpeedUpdate("android_car", value207 / 3.6f, null)
                        }
                    }
                }
                if (CarPropertyInterface.geelyPollActive) {
                    CarPropertyInterface.geelyHandler?.postDelayed(this, 1000L)
                }
            }
            6 -> {
                if (!GearReaderService.running) return
                val appContext = GearReaderService.appContext
                var ordinal: Int? = null
                try {
                    // Прокси Desay загружается через рефлексию: если класса или методов нет в прошивке —
                    // исключение глушится и значение остаётся null.
                    val clazz = Class.forName("com.desaysv.ivi.extra.project.carinfo.proxy.CarInfoProxy")
                    // getInstance is static, so it is invoked with a null receiver.
                    val proxy = clazz.getMethod("getInstance").invoke(null)
                    if (proxy != null) {
                        if (appContext != null) {
                            try {
                                // init is called on every poll when a context is available. Its
                                // failure is ignored so that the value read still runs.
                                proxy.javaClass.getMethod("init", Context::class.java)
                                    .invoke(proxy, appContext)
                            } catch (_: Throwable) {
                            }
                        }
                        ordinal = with(GearReaderService) {
                            proxy.javaClass.getMethod("getItemValue", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                .invoke(proxy, 327684, 26).toInt()
                        }
                    }
                } catch (_: ClassNotFoundException) {
                } catch (_: NoSuchMethodException) {
                } catch (t: Throwable) {
                    // Other reflection failures are logged on every poll, unlike the two silent
                    // cases above.
                    Logger.instance.error(t, "CheryVdbGearReader: VDB26 gear read failed")
                }
                if (ordinal != null) {
                    // Status is applied on every successful read, but only a change from lastValue
                    // is logged.
                    CarSensorHub.applyStatus("chery_vdb", if (ordinal == 2) CarSourceKind.REVERSE else CarSourceKind.FORWARD, gear = ordinal)
                    if (ordinal != GearReaderService.lastValue) {
                        Logger.instance.info("CheryVdbGearReader: VDB26 gear raw=$ordinal direction=${CarSensorHub.lastStatus}")
                        GearReaderService.lastValue = ordinal
                    }
                }
                if (GearReaderService.running) {
                    GearReaderService.readerHandler?.postDelayed(this, 1000L)
                }
            }
            7 -> {
                val binder = FytHiworldConnection.toolkitBinder
                // The state is logged as ok only when the toolkit binder exists and is alive; a
                // null binder counts as lost. No flag is checked, so only a null handler stops
                // this loop.
                FytHiworldConnection.logState(if (binder?.isBinderAlive == true) "ok" else "lost")
                FytHiworldConnection.handler?.postDelayed(this, 60000L)
            }
            8 -> {
                if (!CarAdapterReader.active) return
                val binder = CarAdapterReader.vendorBinder
                if (binder != null) {
                    if (!CarAdapterReader.unbound) {
                        // unbound is set on the first poll that has a vendor binder, so the ready
                        // line is logged once while it stays true.
                        CarAdapterReader.unbound = true
                        Logger.instance.info("GacAdapterReader: chassis adapter ready, polling gear/fuel")
                    }
                    val gearOrdinal = CarAdapterReader.transactInt(
                        binder, "com.syncore.space.caradapter.chassiscontrol.IChassisControlAdapterService", 36
                    )
                    if (gearOrdinal != null) {
                        // For this adapter, gear ordinal 3 maps to REVERSE, unlike the value 2
                        // used by types 0 and 6.
                        val direction = if (gearOrdinal == 3) CarSourceKind.REVERSE else CarSourceKind.FORWARD
                        CarSensorHub.applyStatus("gac", direction, gear = gearOrdinal)
                        if (gearOrdinal != CarAdapterReader.lastGear) {
                            Logger.instance.info("GacAdapterReader: gear ordinal=$gearOrdinal direction=$direction")
                            CarAdapterReader.lastGear = gearOrdinal
                        }
                    }
                    val signedSpeed = CarAdapterReader.transactInt(
                        binder, "com.syncore.space.caradapter.chassiscontrol.IChassisControlAdapterService", 206
                    )?.toFloat()
                    val plainSpeed = CarAdapterReader.transactInt(
                        binder, "com.syncore.space.caradapter.chassiscontrol.IChassisControlAdapterService", 207
                    )?.toFloat()
                    // Either read succeeding is enough to update vehicle info; the read that
                    // failed is passed as null.
                    if (signedSpeed != null || plainSpeed != null) {
                        CarSensorHub.updateVehicleInfo("gac", batteryVoltage = signedSpeed, fuelVolume = plainSpeed)
                    }
                    val cluster = CarAdapterReader.serviceBinder
                    if (cluster != null) {
                        // The rpm read uses the separate cluster binder and is skipped when that
                        // binder is absent. Negative values are dropped.
                        val rpm = CarAdapterReader.transactInt(
                            cluster, "com.syncore.space.caradapter.cluster.IClusterAdapterService", 7
                        )
                        if (rpm != null && rpm >= 0) {
                            CarSensorHub.updateVehicleInfo("gac", engineSpeed = rpm.toString())
                        }
                    }
                }
                if (CarAdapterReader.active) {
                    CarAdapterReader.pollHandler?.postDelayed(this, 1000L)
                }
            }
            else -> {
                if (!GwmAdapterInterface.polling) return
                val binder = GwmAdapterInterface.binder
                if (binder != null) {
                    try {
                        val data = GwmAdapterInterface.getData(
                            GwmAdapterInterface.packageName,
                            GwmAdapterInterface.speedDataIds,
                            binder,
                        )
                        // pollCount rises only when getData returns, so a throw leaves it
                        // unchanged.
                        GwmAdapterInterface.pollCount++
                        val rawVal = data.getOrNull(0)
                        // Parsing trims the text and accepts a decimal comma, so " 42,5" reads as
                        // 42.5. Values outside 0..360 are rejected, and the raw string, not the
                        // parsed float, is what gets dispatched.
                        val speedKmh = rawVal?.trim()?.replace(',', '.')?.toFloatOrNull()
                        if (rawVal != null && speedKmh != null && !speedKmh.isNaN() && !speedKmh.isInfinite() && speedKmh in 0f..360f) {
                            GwmAdapterInterface.dispatchValue("car.basic.vehicle_speed", rawVal)
                            if (GwmAdapterInterface.pollCount == 1 || GwmAdapterInterface.pollCount % 300 == 0) {
                                Logger.instance.info("GwmAdapterInterface: poll speed='$rawVal' km/h (count=${GwmAdapterInterface.pollCount})")
                            }
                        } else if (GwmAdapterInterface.pollCount == 1) {
                            Logger.instance.warn("GwmAdapterInterface: poll: невалидная скорость '$rawVal' — не штампуем")
                        }
                    } catch (t: Throwable) {
                        // This uses the same once-only error logging as type 2.
                        if (GwmAdapterInterface.pollCount == 0) {
                            Logger.instance.error(t, "GwmAdapterInterface: poll failed")
                            GwmAdapterInterface.pollCount = 1
                        }
                    }
                }
                GwmAdapterInterface.pollHandler?.postDelayed(this, 1000L)
            }
        }
    }
}
