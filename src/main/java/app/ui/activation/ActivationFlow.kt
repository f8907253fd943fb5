package app.ui.activation

/**
 * The activation card's rules: checking registration data, choosing the next state and building
 * the card's row for a state.
 */
class ActivationFlow {
    companion object {
        @JvmStatic
        fun createRegistration(ttlDays: Int, serial: String, otp: String): PairingInfo {
            // All three values are validated before building. Serial and otp must fully match
            // their patterns. A ttl of zero days is accepted; only negatives are rejected.
            require(RegistrationPatterns.serialPattern.matches(serial)) { "Invalid registration serial: $serial" }
            require(RegistrationPatterns.otpPattern.matches(otp)) { "Invalid registration otp: $otp" }
            require(ttlDays >= 0) { "Invalid registration ttl: $ttlDays" }
            return PairingInfo(ttlDays, serial, otp)
        }

        @JvmStatic
        fun resolveState(
            current: ActivationState,
            rendered: Boolean,
            hasChargerSource: Boolean,
            hasGpsFix: Boolean,
            hasInternet: Boolean,
            hasStoredModuleData: Boolean,
            serverSubscriptionActive: Boolean?,
        ): ActivationState {
            // candidate is the state implied by the inputs alone; the when below decides whether
            // current is kept instead. A null serverSubscriptionActive counts as active. For
            // example, rendered, with a GPS fix, internet, a charger source and a null
            // subscription gives ActivatedState.
            val candidate: ActivationState = when {
                !rendered || !hasGpsFix || !hasInternet -> IdleState
                serverSubscriptionActive != false && hasChargerSource -> ActivatedState
                else -> ShowingQrState
            }

            // When not rendered, the result is always IdleState, whatever current is.
            if (!rendered) return IdleState

            // ConnectingModule is kept only while stored module data exists and there is no
            // internet. FailedState and VerifyingState are kept only while stored module data
            // exists.
            return when (current) {
                is ConnectingModule -> if (!hasStoredModuleData || hasInternet) candidate else current
                // An explicit false subscription drops to candidate. Otherwise a charger source
                // forces ActivatedState, even without a GPS fix or internet, and stored data keeps
                // the current state.
                ActivatingState, FallbackState -> when {
                    serverSubscriptionActive == false -> candidate
                    hasChargerSource -> ActivatedState
                    !hasStoredModuleData -> candidate
                    else -> current
                }
                is FailedState, VerifyingState -> if (hasStoredModuleData) current else candidate
                else -> candidate
            }
        }

        @JvmStatic
        fun buildStatusScreen(state: ActivationState, context: ActivationUiContext): ActivationMainRowModel {
            // Read once, so the phrase index below is based on a single timestamp.
            val now = System.currentTimeMillis()
            // Any subclass not listed here throws NoWhenBranchMatchedException, so a new state
            // needs its own branch.
            return when (state) {
                IdleState -> ActivationMainRowModel(
                    titleText = "Подключите модуль",
                    commentText = "Приложение самостоятельно найдет и подключит модуль",
                    statusChipText = "Не подключен",
                    buttonText = "НАЙТИ МОДУЛЬ",
                    buttonAction = ActionType.FIND_MODULE,
                    isButtonEnabled = true,
                )
                is ConnectingModule -> {
                    val helper = when (state.state) {
                        ModuleState.WifiDiscovery,
                        ModuleState.BtDiscovery,
                        ModuleState.LoadingConfig,
                        -> {
                            // A null shownAt shows the first message. messages must not be empty:
                            // both messages[0] and the modulo by zero would throw. Example: shown
                            // 12,300 ms ago with 4 messages gives 12300 / 5000 = 2 and 2 % 4 = 2,
                            // so messages[2]. A negative elapsed time, from a clock moved back, is
                            // clamped to 0 and gives the first message.
                            val shownAt = state.discoveryRotatorStartMs
                            val messages = SearchMessages.messages
                            if (shownAt == null) {
                                messages[0]
                            } else {
                                // The phrase changes every 5 seconds
                                messages[((now - shownAt).coerceAtLeast(0L) / 5000L % messages.size).toInt()]
                            }
                        }
                        ModuleState.UsbBridgeWait -> "Ожидаем модуль через USB bridge..."
                        ModuleState.ModuleFound -> "Модуль найден, считываем серийный номер..."
                    }
                    ActivationMainRowModel(
                        titleText = "Подключите модуль",
                        commentText = helper,
                        statusChipText = when (state.state) {
                            ModuleState.ModuleFound -> "Подключение"
                            ModuleState.UsbBridgeWait -> "Ожидание"
                            else -> "Поиск"
                        },
                        buttonText = "ОТМЕНА",
                        buttonAction = ActionType.CANCEL,
                        isButtonEnabled = true,
                        buttonProgressText = when (state.state) {
                            ModuleState.LoadingConfig -> "Считываем конфигурацию"
                            else -> "Ищем модуль"
                        },
                    )
                }
                // The button is enabled only when there is internet, matching the helper text.
                ShowingQrState -> ActivationMainRowModel(
                    titleText = "Зарегистрируйте устройство",
                    commentText = if (context.hasInternet) {
                        "Получите QR-код и отсканируйте его в Web приложении или Telegram."
                    } else {
                        "Для получения QR-кода нужен интернет."
                    },
                    statusChipText = "QR",
                    buttonText = "ПОЛУЧИТЬ QR-КОД",
                    buttonAction = ActionType.SHOW_QR,
                    isButtonEnabled = context.hasInternet,
                )
                VerifyingState -> ActivationMainRowModel(
                    titleText = "Проверяем регистрацию",
                    commentText = "Ожидаем подтверждение от сервера...",
                    statusChipText = "Проверка",
                    buttonText = "ПОЛУЧИТЬ QR-КОД",
                    buttonAction = ActionType.RETRY_REGISTRATION_CHECK,
                    isButtonEnabled = false,
                    buttonProgressText = "Проверяем регистрацию",
                )
                ActivatingState -> ActivationMainRowModel(
                    titleText = "Активируем подписку",
                    commentText = "Подписка найдена. Применяем ее к модулю...",
                    statusChipText = "Активация",
                    buttonText = "ПОЛУЧИТЬ QR-КОД",
                    buttonAction = ActionType.NONE,
                    isButtonEnabled = false,
                    buttonProgressText = "Применяем подписку",
                )
                FallbackState -> ActivationMainRowModel(
                    titleText = "Нет информации о подписке",
                    commentText = "Регистрация завершена, но нет информации о подписке. Включаем пробный период.",
                    statusChipText = "Fallback",
                    buttonText = "ПОЛУЧИТЬ QR-КОД",
                    buttonAction = ActionType.NONE,
                    isButtonEnabled = false,
                    buttonProgressText = "Включаем пробный период",
                )
                // ActivatedState shows CompletedState's default text until the server confirms.
                ActivatedState, is CompletedState -> ActivationMainRowModel(
                    titleText = "Модуль активирован",
                    commentText = (state as? CompletedState ?: CompletedState()).commentText,
                    statusChipText = null,
                    buttonText = "",
                    buttonAction = ActionType.NONE,
                    isButtonEnabled = false,
                )
                is FailedState -> ActivationMainRowModel(
                    titleText = "Требуется действие",
                    commentText = state.commentText,
                    statusChipText = "Ошибка",
                    buttonText = when (state.action) {
                        // The title follows the action. NONE gives an empty title, and the button
                        // is then disabled below.
                        ActionType.FIND_MODULE -> "НАЙТИ МОДУЛЬ"
                        ActionType.SHOW_QR -> "ПОЛУЧИТЬ QR-КОД"
                        ActionType.RETRY_REGISTRATION_CHECK -> "ПОВТОРИТЬ"
                        ActionType.CANCEL -> "ОТМЕНА"
                        ActionType.NONE -> ""
                    },
                    buttonAction = state.action,
                    isButtonEnabled = state.action != ActionType.NONE,
                )
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }
}
