package app.device

import android.content.Context
import app.prefs.PrefsNames
import java.util.Collections

/**
 * Per module serial: the diagnostics consent ([values] / [consent]) and the module's log
 * permission ([allowed], null while unknown), read through [reader] and written through [writer]
 * under [prefKey] ("diagnostics.<serial>.<field>", the keys DiagnosticsManager.keyFor uses).
 */
class ConsentStore {

    lateinit var reader: (String) -> Any?

    lateinit var writer: (String, Any?) -> Unit

    /** Serials whose entries are loaded. */
    lateinit var cache: MutableMap<String, Boolean>

    lateinit var values: MutableMap<String, Boolean>

    val allowed: MutableMap<String, Boolean?> = Collections.synchronizedMap(HashMap())

    val persist: (String, Any?) -> Unit get() = writer

    val consent: MutableMap<String, Boolean> get() = values

    /** Loads [name]'s stored consent and permission once. */
    fun register(name: String) {
        if (cache.putIfAbsent(name, true) != null) return
        values[name] = reader(prefKey(name, "consent")) as? Boolean ?: false
        allowed[name] = reader(prefKey(name, "allowed")) as? Boolean
    }

    fun ensureEntry(name: String) = register(name)

    fun hasKey(name: String): Boolean = cache.containsKey(name)

    /** Only a permission the module explicitly refused (false) makes diagnostics unavailable. */
    fun isAllowed(name: String): Boolean {
        register(name)
        return allowed[name] != false
    }

    companion object {
        @JvmStatic
        fun prefKey(name: String, field: String): String = "diagnostics.$name.$field"

        @JvmStatic
        fun consentKey(name: String, field: String): String = prefKey(name, field)
    }
}

/** ConsentStore's reader (kind 0): the value stored under a key in the app's preferences. */
class ToolkitServiceConnection(private val ctx: Context, private val kind: Int) : (String) -> Any? {
    override fun invoke(key: String): Any? = PrefsNames.open(ctx).all[key]
}

/** ConsentStore's writer (kind 0): stores a Boolean or String under a key; null removes it. */
class CallbackAdapter(private val ctx: Context, private val kind: Int) : (String, Any?) -> Unit {
    override fun invoke(key: String, value: Any?) {
        val editor = PrefsNames.open(ctx).edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            null -> editor.remove(key)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }
}
