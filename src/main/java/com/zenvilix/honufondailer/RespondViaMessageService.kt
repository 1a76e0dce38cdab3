package com.zenvilix.honufondailer

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder

/**
 * "메시지로 응답" 인텐트를 받아 처리하는 서비스.
 * URI 형식: smsto:번호, EXTRA_TEXT: 메시지 본문 → 여기서 SMS 로 전송.
 */
class RespondViaMessageService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val uri: Uri? = intent?.data
        val body = intent?.getStringExtra(Intent.EXTRA_TEXT)
        val number = uri?.schemeSpecificPart

        // Both the smsto number and the body must be non-blank, otherwise the request is dropped
        // without sending.
        if (!number.isNullOrBlank() && !body.isNullOrBlank()) {
            SmsSender.send(this, number, body)
        }

        // Only this start request is stopped, and START_NOT_STICKY means a killed process never
        // redelivers it.
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
