package model

/** Why a diagnostics log upload failed (StatusUtils.describeError). */
sealed class UploadResult

object NoInternet : UploadResult()

data class ServerErrorResult(val code: Int) : UploadResult()

object DeviceNotRegistered : UploadResult()

object NoModuleSerial : UploadResult()

object FileNotFound : UploadResult()

object DiagnosticsNotAllowed : UploadResult()

object SendFailed : UploadResult()
