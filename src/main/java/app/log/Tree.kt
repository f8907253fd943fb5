/*
 * Base logger that builds one string from a message, optional format args and an optional
 * throwable. It passes that string to f with a priority and a one-shot tag. b and c use ERROR, e
 * uses INFO, h and i use WARN, and a uses priority 3.
 */
package app.log

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

abstract class Tree {
    /**
     * The tag is stored per thread, so a tag set on one thread never labels another thread's
     * message.
     */
    val explicitTag = ThreadLocal<String>()
    abstract fun f(
        priority: Int,
        tag: String?,
        message: String,
        t: Throwable?
    )

    open fun a(message: String?, vararg args: Any?) {
        prepareLog(3, null, message, *args)
    }

    open fun b(message: String?, vararg args: Any?) {
        prepareLog(Log.ERROR, null, message, *args)
    }

    open fun c(t: Throwable?, message: String?, vararg args: Any?) {
        prepareLog(Log.ERROR, t, message, *args)
    }

    open fun d(): String? {
        // Reading the tag removes it, so it applies to exactly one message.
        val tag = explicitTag.get()
        if (tag != null) {
            explicitTag.remove()
        }
        return tag
    }

    open fun e(message: String?, vararg args: Any?) {
        prepareLog(Log.INFO, null, message, *args)
    }

    fun prepareLog(priority: Int, t: Throwable?, message: String?, vararg args: Any?) {
        val tag = d()
        var message: String? = message
        // Consume tag even when message is not loggable so that next message is correctly tagged.
        if (message.isNullOrEmpty()) {
            if (t != null) {
                val stringWriter = StringWriter(256)
                val printWriter = PrintWriter(stringWriter, false)
                t.printStackTrace(printWriter)
                printWriter.flush()
                message = stringWriter.toString()
            } else {
                return
            }
        } else {
            // Formatting runs only when args are given, so "50%" with no args passes through
            // unchanged, while "x=%d" with 5 becomes "x=5".
            if (args.isNotEmpty()) {
                message = String.format(message!!, *args)
            }

            if (t != null) {
                val stringWriter = StringWriter(256)
                val printWriter = PrintWriter(stringWriter, false)
                t.printStackTrace(printWriter)
                printWriter.flush()
                val stackTraceString = stringWriter.toString()
                // For example, "failed" plus an exception becomes "failed", a newline, then the
                // stack trace.
                message = "$message\n$stackTraceString"
            }
        }
        // message is non-null on every path that reaches this line.
        f(priority, tag, message!!, t)
    }

    open fun h(message: String?, vararg args: Any?) {
        prepareLog(Log.WARN, null, message, *args)
    }

    open fun i(t: Throwable?, message: String?, vararg args: Any?) {
        prepareLog(Log.WARN, t, message, *args)
    }
}
