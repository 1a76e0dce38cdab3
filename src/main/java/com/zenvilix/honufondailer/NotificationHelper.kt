package com.zenvilix.honufondailer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Posts and clears the app's notifications. Each category owns its own
 * 1000-wide id range, and clearing walks the system's
 * `activeNotifications` and cancels the ids in that range, so nothing
 * here remembers which ids were posted.
 */
object NotificationHelper {

    /** Channel id for missed-call notifications. */
    const val CHANNEL_MISSED_CALLS = "zenvilix_missed_calls"

    /** Base notification id for SMS / MMS surfaces. */
    const val MESSAGE_ID_BASE = 2000

    /**
     * Companion to [MESSAGE_ID_BASE] for missed-call surfaces.
     * Distinct range so the missed-call clear affordance
     * ([clearMissedCallNotifications]) doesn't clobber
     * notifications the SMS bucket owns.
     */
    const val MISSED_CALL_ID_BASE = 3000

    /**
     * Companion to [MESSAGE_ID_BASE] / [MISSED_CALL_ID_BASE] for
     * voicemail surfaces. Sits in its own 1000-wide range so
     * [clearVoicemailNotifications] can sweep just the voicemail
     * bucket without disturbing the other categories.
     */
    const val VOICEMAIL_ID_BASE = 4000

    /**
     * Cancel every posted notification for SMS / MMS conversations.
     * Cancels only ids in the [MESSAGE_ID_BASE, MESSAGE_ID_BASE + 1000)
     * window and leaves other notifications this app posts untouched.
     */
    fun clearMessageNotifications(context: Context) {
        clearRange(context, MESSAGE_ID_BASE)
    }

    /**
     * Same shape as [clearMessageNotifications], but for missed-call
     * notifications. Cancels only the MISSED_CALL_ID_BASE window.
     */
    fun clearMissedCallNotifications(context: Context) {
        clearRange(context, MISSED_CALL_ID_BASE)
    }

    /**
     * Cancel every posted notification for the voicemail bucket. Same shape as
     * [clearMessageNotifications] / [clearMissedCallNotifications]: the
     * notification manager forgets posted ids itself, so we just sweep what's
     * still active in this bucket's range.
     */
    fun clearVoicemailNotifications(context: Context) {
        clearRange(context, VOICEMAIL_ID_BASE)
    }

    /**
     * Shared range-walker behind the three `clear*Notifications` helpers.
     * Walks `activeNotifications` and cancels every id that
     * falls in `[rangeStart, rangeStart + rangeSize)`.
     */
    private fun clearRange(context: Context, rangeStart: Int, rangeSize: Int = 1000) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
            val rangeEnd = rangeStart + rangeSize
            // activeNotifications lists only this app's notifications that are still showing, so
            // ids the user already dismissed are never visited.
            for (sbn in nm.activeNotifications) {
                // The range excludes its end. For example, rangeStart 2000 covers 2000..2999, so
                // the missed-call base 3000 is never cancelled by the message sweep.
                if (sbn.id in rangeStart until rangeEnd) {
                    nm.cancel(sbn.id)
                }
            }
        } catch (e: Exception) {
            // Clearing is best-effort: any failure is logged at debug level and never reaches the
            // caller.
            Log.d("ZenviLix", "clearRange($rangeStart) failed: ${e.message}")
        }
    }

    /**
     * Post a "missed call" notification that opens MainActivity when
     * tapped, then refresh the launcher badges.
     */
    fun postMissedCall(context: Context, number: String, displayName: String?) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
            // Idempotent; creating it here makes this helper safe to call
            // without an ordering contract with any other setup code.
            val channel = NotificationChannel(
                CHANNEL_MISSED_CALLS,
                "Missed Calls",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Calls you missed"
                setShowBadge(true)
            }
            nm.createNotificationChannel(channel)

            val openIntent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a non-activity context. SINGLE_TOP
                // reuses MainActivity if it is already on top.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            val contentIntent = PendingIntent.getActivity(
                context,
                // Per-number request code so two missed calls in quick
                // succession don't collapse into one PendingIntent.
                MISSED_CALL_ID_BASE + number.hashCode(),
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            val title = "Missed call"
            // A non-null displayName is shown as-is, even when empty. Only a blank number falls
            // back to "Private Number".
            val body = displayName ?: number.ifBlank { "Private Number" }

            val notification = Notification.Builder(context, CHANNEL_MISSED_CALLS)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MISSED_CALL)
                // Launcher badge count, never below 1 for a posted missed call.
                .setNumber(BadgeCounts.missedCallCount(context).coerceAtLeast(1))
                .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                .build()

            // The id is derived from the number's hash, kept inside this category's 1000-wide
            // range, so a repeat missed call from the same number replaces the earlier
            // notification instead of stacking.
            nm.notify(MISSED_CALL_ID_BASE + Math.floorMod(number.hashCode(), 1000), notification)
            // Badges refresh only after notify succeeds. If any earlier step throws, the catch
            // below skips the refresh.
            BadgeCounts.refreshAll(context)
        } catch (e: Exception) {
            Log.e("ZenviLix", "postMissedCall failed", e)
        }
    }
}
