package app.errors

/** Receiver of errors a function reference hands on (CarFunctionReference's default kind). */
interface ErrorSink {
    fun report(error: Throwable?)
}
