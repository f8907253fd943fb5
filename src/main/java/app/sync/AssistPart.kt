package app.sync

import app.device.model.CommandType2

// One over-the-air assist part: blob + command pair.
class AssistPart(
    val code: String,
    val data: ByteArray,
    val begin: CommandType2,
    val end: CommandType2,
)
