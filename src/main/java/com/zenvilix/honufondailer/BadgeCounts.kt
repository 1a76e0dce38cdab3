package com.zenvilix.honufondailer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CallLog
import android.provider.Telephony
import androidx.core.content.ContextCompat

/** Launcher badge counts: new missed calls and unread messages. */
object BadgeCounts {

    /** New (not yet seen) missed calls in the call log; 0 without READ_CALL_LOG. */
    fun missedCallCount(context: Context): Int {
        if (!granted(context, Manifest.permission.READ_CALL_LOG)) return 0
        return count(context, CallLog.Calls.CONTENT_URI,
            "${CallLog.Calls.TYPE} = ? AND ${CallLog.Calls.NEW} = ?",
            arrayOf(CallLog.Calls.MISSED_TYPE.toString(), "1"))
    }

    /** Unread SMS in the inbox plus unread MMS in the inbox box; 0 without READ_SMS. */
    fun unreadMessageCount(context: Context): Int {
        if (!granted(context, Manifest.permission.READ_SMS)) return 0
        return count(context, Telephony.Sms.Inbox.CONTENT_URI, "read = ?", arrayOf("0")) +
            count(context, Telephony.Mms.CONTENT_URI, "msg_box = ? AND read = ?",
                arrayOf(Telephony.Mms.MESSAGE_BOX_INBOX.toString(), "0"))
    }

    /**
     * Publishes missed calls + unread messages as the launcher icon's badge. Android has no public
     * badge API besides a notification's number, so this uses the badge broadcast that launchers
     * listen for.
     */
    fun refreshAll(context: Context) {
        context.sendBroadcast(Intent("android.intent.action.BADGE_COUNT_UPDATE")
            .putExtra("badge_count", missedCallCount(context) + unreadMessageCount(context))
            .putExtra("badge_count_package_name", context.packageName)
            .putExtra("badge_count_class_name", MainActivity::class.java.name))
    }

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Rows matching the selection; no provider counts as 0. */
    private fun count(context: Context, uri: Uri, selection: String, args: Array<String>): Int =
        context.contentResolver.query(uri, arrayOf("_id"), selection, args, null)?.use { it.count } ?: 0
}
