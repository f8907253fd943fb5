package app.usb

import e2.y_2

class NtpLoopLambda(private val owner: NtpClient) {
    suspend operator fun invoke(scope: y_2) {
        owner.ntpLoop()
    }
}
