package app.filter

/**
 * The 16-state fusion filter: east/north/up position (0-2, m), velocity (3-5, m/s), roll, pitch and
 * heading (6-8, rad), gyro bias (9-11, rad/s), accelerometer bias (12-14) and speed bias (15).
 * [predict] moves the state on between measurements; the GNSS update is ServiceCallback kind 2,
 * which measures east, north and heading (3 rows).
 */
class KalmanFilter(
    rows: Int = 3,
    // A second measurement model (the speed update) shares the state and covariance of the first.
    val state: DoubleArray = DoubleArray(SIZE),
    val covariance: Array<DoubleArray> = Array(SIZE) { i -> DoubleArray(SIZE).also { it[i] = INITIAL_VARIANCE[i] } }
) {

    var enabled = true

    val observation = Array(rows) { DoubleArray(SIZE) }
    val measurementNoise = Array(rows) { DoubleArray(rows) }
    val predictedMeasurement = DoubleArray(rows)
    val innovation = DoubleArray(rows)
    val gain = Array(SIZE) { DoubleArray(rows) }

    // Local east/north frame, set from the first fix the update takes.
    var originSet = false
    var originLatitude = 0.0
    var originLongitude = 0.0

    /** Horizontal speed from the velocity states. */
    fun magnitude(): Double = Math.sqrt(state[3] * state[3] + state[4] * state[4] + state[5] * state[5])

    /**
     * Predict step over [dt] seconds: heading turns by the yaw rate less its bias, the velocity is
     * turned with it and keeps its magnitude ([speed] replaces it when known), and the position
     * moves by the velocity. P = F·P·Fᵀ + Q.
     */
    fun predict(dt: Double, yawRate: Double, speed: Double?) {
        if (!enabled || dt <= 0.0 || !dt.isFinite()) return
        val heading = state[8] + (yawRate - state[11]) * dt
        val v = speed ?: Math.hypot(state[3], state[4])
        state[8] = heading
        // Heading is a compass bearing, so east is sin and north is cos.
        state[3] = v * Math.sin(heading)
        state[4] = v * Math.cos(heading)
        state[0] += state[3] * dt
        state[1] += state[4] * dt
        state[2] += state[5] * dt

        val f = Array(SIZE) { i -> DoubleArray(SIZE).also { it[i] = 1.0 } }
        f[0][3] = dt
        f[1][4] = dt
        f[2][5] = dt
        f[8][11] = -dt
        f[3][8] = v * Math.cos(heading)
        f[4][8] = -v * Math.sin(heading)
        val fp = Array(SIZE) { DoubleArray(SIZE) }
        multiply(f, covariance, fp)
        multiplyTransposed(fp, f, covariance)
        for (i in 0 until SIZE) covariance[i][i] += PROCESS_NOISE[i] * dt
    }

    companion object {
        const val SIZE = 16

        private val INITIAL_VARIANCE = DoubleArray(SIZE) { i ->
            when {
                i < 3 -> 100.0
                i < 6 -> 10.0
                i < 9 -> 1.0
                i < 12 -> 0.01
                i < 15 -> 0.01
                else -> 0.1
            }
        }

        private val PROCESS_NOISE = DoubleArray(SIZE) { i ->
            when {
                i < 3 -> 0.5
                i < 6 -> 1.0
                i < 9 -> 0.01
                i < 12 -> 1e-6
                i < 15 -> 1e-5
                else -> 1e-4
            }
        }

        /** c = a·b; c may be a or b, the product is built apart and then copied in. */
        fun multiply(a: Array<DoubleArray>, b: Array<DoubleArray>, c: Array<DoubleArray>) {
            val inner = b.size
            val cols = b[0].size
            val out = Array(a.size) { i ->
                DoubleArray(cols) { j ->
                    var sum = 0.0
                    for (k in 0 until inner) sum += a[i][k] * b[k][j]
                    sum
                }
            }
            for (i in out.indices) out[i].copyInto(c[i])
        }

        /** c = a·bᵀ */
        fun multiplyTransposed(a: Array<DoubleArray>, b: Array<DoubleArray>, c: Array<DoubleArray>) {
            val inner = a[0].size
            val out = Array(a.size) { i ->
                DoubleArray(b.size) { j ->
                    var sum = 0.0
                    for (k in 0 until inner) sum += a[i][k] * b[j][k]
                    sum
                }
            }
            for (i in out.indices) out[i].copyInto(c[i])
        }

        fun add(a: Array<DoubleArray>, b: Array<DoubleArray>, c: Array<DoubleArray>) {
            for (i in a.indices) for (j in a[i].indices) c[i][j] = a[i][j] + b[i][j]
        }

        fun subtract(a: Array<DoubleArray>, b: Array<DoubleArray>, c: Array<DoubleArray>) {
            for (i in a.indices) for (j in a[i].indices) c[i][j] = a[i][j] - b[i][j]
        }

        /** Gauss-Jordan inverse with partial pivoting; a singular matrix gives NaN entries. */
        fun invert(m: Array<DoubleArray>): Array<DoubleArray> {
            val n = m.size
            val a = Array(n) { i -> DoubleArray(2 * n).also { row -> m[i].copyInto(row); row[n + i] = 1.0 } }
            for (col in 0 until n) {
                var pivot = col
                for (r in col + 1 until n) if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) pivot = r
                val tmp = a[col]; a[col] = a[pivot]; a[pivot] = tmp
                val p = a[col][col]
                for (j in 0 until 2 * n) a[col][j] /= p
                for (r in 0 until n) {
                    if (r == col) continue
                    val factor = a[r][col]
                    if (factor == 0.0) continue
                    for (j in 0 until 2 * n) a[r][j] -= factor * a[col][j]
                }
            }
            return Array(n) { i -> a[i].copyOfRange(n, 2 * n) }
        }
    }
}
