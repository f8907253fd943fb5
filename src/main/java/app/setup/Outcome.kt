package app.setup

import app.strings.StringDecoder

data class Outcome(val success: Boolean, val message: String?) {

    /**
     * Writes the success field, then the message, and closes with ')'.
     */
    override fun toString(): String {
        val builder = StringBuilder()
        builder.append(StringDecoder.decode(-8854705513812212675L))
        ToStringHelper.appendField(builder, success, -8854705582531689411L)
        return app.debuglog.Utils.appendAndClose(builder, message, ')')
    }
}
