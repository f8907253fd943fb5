package app.format

import app.turn.model.Entry
import app.turn.model.ListTypeToken
import com.google.gson.Gson

/** JSON form of the yaw calibration window kept in preferences. */
class ListFormatter {
    private val gson = Gson()

    fun format(list: List<Any>): String = gson.toJson(list)

    fun parse(json: String): List<Entry> = gson.fromJson(json, ListTypeToken().type)
}
