/*
 * Runs a HW Fusion check, then reports the result in a long toast and a log entry. The order of
 * calls matters: FusionGate.isNotFusion() is read once before FusionMonitor.checkNow and once
 * after it. The status, together with OsrmSettings.isLocalHu, picks the message. Last, a running
 * owner sends its current FCD config again.
 */
package app.settings

import android.content.Context
import android.widget.Toast
import app.log.Logger
import app.tracking.FusionGate
import app.tracking.FusionMonitor
import app.tracking.OsrmSettings
import app.strings.StringDecoder

/** Реальная проверка HW Fusion на кнопке «Проверить». Результат — в toast + лог. */
class FusionStatusToast(private val context: Context, private val owner: SettingsFragment) {
    suspend fun run() {
        // This read has to happen before checkNow, because the backToFusion test compares it with
        // the state after the check.
        val hadData = FusionGate.isNotFusion()
        val status = FusionMonitor.checkNow(context)
        // Данные с телефона были до проверки и пропали после неё — карта снова из HW Fusion.
        val backToFusion = hadData && !FusionGate.isNotFusion()
        val localHu = OsrmSettings.isLocalHu(context)
        // A null status means the server message. For NO_PHONE and NO_RESPONSE, localHu picks the
        // wording. For example, NO_PHONE with localHu true tells the user to choose the head-unit
        // mode.
        val message = when (status) {
            null -> "HW Fusion не найден, карта — с сервера HWGPS"
            FusionMonitor.FusionStatus.OK ->
                if (backToFusion) "HW Fusion на связи, карта снова из HW Fusion" else "HW Fusion на связи"
            FusionMonitor.FusionStatus.ERROR -> "Ошибка в HW Fusion — перезапустите приложение"
            FusionMonitor.FusionStatus.NO_PHONE ->
                if (localHu) "HW Fusion настроен на телефон. В HW Fusion выберите режим «На самом ГУ»"
                else "Телефон не подключён — нажмите «Подключить»"
            FusionMonitor.FusionStatus.NO_RESPONSE ->
                if (localHu) "HW Fusion не отвечает. Откройте приложение HW Fusion на ГУ и нажмите «Проверить» ещё раз"
                else "Телефон с HW Fusion не отвечает. Проверьте, что он рядом и HW Fusion открыт"
        }
        Logger.e(StringDecoder.decode(-8854973051620047811L), message)
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        // This runs only after the toast, and only while owner.isRunning is true.
        if (owner.isRunning) owner.updateFcd(StringDecoder.decode(-8854973124634491843L), owner.currentFcdConfig())
    }
}
