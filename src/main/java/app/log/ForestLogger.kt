/*
 * Fans every log call out to each tree in Logger.treeArray. That array is a snapshot rebuilt from
 * Logger.trees under its lock whenever a tree is removed, so the forwarding loops run without
 * locking.
 */
package app.log

import app.diagnostics.FileLogger

object ForestLogger : Tree() {

    @JvmStatic
    fun uproot(tree: FileLogger) {
        Logger.trees.apply {
            synchronized(this) {
                // Removing a tree that is not present throws rather than passing silently. The
                // array is rebuilt only after a removal succeeds.
                if (!remove(tree)) throw IllegalArgumentException("Cannot uproot tree which is not planted: $tree")
                Logger.treeArray = toTypedArray()
            }
        }
    }

    /**
     * Every entry point below forwards to the planted trees instead of calling prepareLog, so none
     * of them reaches this method.
     */
    override fun f(priority: Int, tag: String?, message: String, t: Throwable?) {
        throw AssertionError()
    }

    override fun a(message: String?, vararg args: Any?) {
        // A tree removed during this loop still receives the call, because the loop walks the
        // array it read at the start.
        for (tree in Logger.treeArray) {
            tree.a(message, *args)
        }
    }

    override fun b(message: String?, vararg args: Any?) {
        for (tree in Logger.treeArray) {
            tree.b(message, *args)
        }
    }

    override fun c(t: Throwable?, message: String?, vararg args: Any?) {
        for (tree in Logger.treeArray) {
            tree.c(t, message, *args)
        }
    }

    override fun e(message: String?, vararg args: Any?) {
        for (tree in Logger.treeArray) {
            tree.e(message, *args)
        }
    }

    override fun h(message: String?, vararg args: Any?) {
        for (tree in Logger.treeArray) {
            tree.h(message, *args)
        }
    }

    override fun i(t: Throwable?, message: String?, vararg args: Any?) {
        for (tree in Logger.treeArray) {
            tree.i(t, message, *args)
        }
    }
}
