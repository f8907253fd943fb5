package app.hints

/** Текущее состояние подсказки. */
data class State(
	val visible: Boolean,
	val title: String,
	/** 0..100 */
	val percent: Int,
	/** Текст подсказки на текущем breakpoint */
	val message: String,
	val logTail: List<String>,
	val cancelable: Boolean = false,
	val cancelText: String? = null,
)
