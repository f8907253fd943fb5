package app.action

/** A deferred piece of work (DispatchTask kind 3 runs it). */
fun interface Action {
    fun run()
}
