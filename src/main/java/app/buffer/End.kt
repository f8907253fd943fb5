package app.buffer

/** Итог: значение, длительность (мс), число отсчётов и причина. */
data class End(
    val value: Float,
    val durMs: Long,
    val samples: Int,
    val why: String,
) : FreezeEvent()
