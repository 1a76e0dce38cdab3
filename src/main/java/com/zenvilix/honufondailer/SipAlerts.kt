package com.zenvilix.honufondailer

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Per-app alert settings, kept separately for each alert type:
 *
 *  - Ringtone for inbound calls: [startRinging]/[stopRinging] (our own
 *    tone AND vibration), and the text alert for inbound messages
 *    ([playMessageAlert]).
 *  - Sound / vibrate / both / silent, chosen INSIDE the app, PER TYPE.
 *  - Which tone ([setToneUri]) — the phone's own default tone is followed
 *    until the user picks one in-app.
 *  - Volume 0-100 per type, applied to the tone's player.
 *
 * Everything is logged to the crash log.
 */
object SipAlerts {

    /** Which ZenviLix app sound. The key prefixes the prefs keys
     *  (`<key>_uri` / `<key>_mode` / `<key>_volume`). */
    enum class Kind(val key: String, val ringtoneType: Int, val label: String) {
        /**
         * ringtoneType selects which phone default toneUri follows.
         */
        RING("ring", RingtoneManager.TYPE_RINGTONE, "Ringtone"),
        TEXT("text", RingtoneManager.TYPE_NOTIFICATION, "Text tone");
    }

    /** What the app plays/does for a type. Sound only plays with the phone
     *  in Normal ringer mode, so in Silent/Vibrate the sound modes reduce
     *  to vibrate (or nothing in Silent). */
    enum class Mode(val label: String) {
        SOUND_VIBRATE("Sound + vibrate"),
        SOUND("Sound only"),
        VIBRATE("Vibrate only"),
        SILENT("Silent");

        val sound get() = this == SOUND_VIBRATE || this == SOUND
        val vibrate get() = this == SOUND_VIBRATE || this == VIBRATE
    }

    private const val PREFS = "honufonsip_alerts"
    /** 60s hard cap on our own ringtone. */
    private const val RING_TIMEOUT_MS = 60_000L

    /**
     * All ring and preview state is touched only from posts to this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var ringtone: Ringtone? = null
    private var vibratorCtx: Context? = null
    private var preview: Ringtone? = null
    private var ringing = false
    /**
     * A single shared instance, so removeCallbacks(timeout) matches what postDelayed queued.
     */
    private val timeout = Runnable { stop("timeout after 60s") }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---------------- persisted settings ---------------------------------

    /** The tone to play for a type: the user's explicit pick, else the
     *  phone's own (re-read live, so a system-default change in phone
     *  Settings is followed until the user picks in-app). */
    fun toneUri(ctx: Context, kind: Kind): Uri {
        prefs(ctx).getString("${kind.key}_uri", null)?.let { return Uri.parse(it) }
        // The actual default can be null when the phone has none set; the Settings default URI is
        // used then.
        return RingtoneManager.getActualDefaultRingtoneUri(ctx, kind.ringtoneType)
            ?: RingtoneManager.getDefaultUri(kind.ringtoneType)
    }

    fun setToneUri(ctx: Context, kind: Kind, uri: Uri?) {
        // A null URI removes the key, so toneUri goes back to following the phone's default.
        prefs(ctx).edit().putString("${kind.key}_uri", uri?.toString()).apply()
        CrashReporter.log(
            "ALERT",
            "setting ${kind.key} tone -> ${uri ?: "phone default"}",
        )
    }

    /** Human name of a type's tone, "Default" if it can't be read. */
    fun toneTitle(ctx: Context, kind: Kind): String =
        runCatching { RingtoneManager.getRingtone(ctx, toneUri(ctx, kind))?.getTitle(ctx) }
            .getOrNull() ?: "Default"

    fun mode(ctx: Context, kind: Kind): Mode =
        runCatching {
            // A missing key becomes "", which valueOf rejects, as it does an unknown stored name;
            // both fall back to SOUND_VIBRATE.
            Mode.valueOf(prefs(ctx).getString("${kind.key}_mode", null) ?: "")
        }.getOrDefault(Mode.SOUND_VIBRATE)

    fun setMode(ctx: Context, kind: Kind, mode: Mode) {
        prefs(ctx).edit().putString("${kind.key}_mode", mode.name).apply()
        CrashReporter.log("ALERT", "setting ${kind.key} mode -> ${mode.name}")
    }

    /** 0-100, default 100. Scales the tone's play volume. */
    fun volume(ctx: Context, kind: Kind): Int =
        prefs(ctx).getInt("${kind.key}_volume", 100)

    fun setVolume(ctx: Context, kind: Kind, percent: Int) {
        // Out-of-range input is clamped before storing, so 150 is stored as 100.
        prefs(ctx).edit().putInt("${kind.key}_volume", percent.coerceIn(0, 100)).apply()
        CrashReporter.log("ALERT", "setting ${kind.key} volume -> $percent%")
    }

    // ---------------- player ----------------------------------------------

    private fun buildTone(ctx: Context, kind: Kind, looping: Boolean): Ringtone? {
        // Returns null when the URI can't be opened, and callers then play nothing.
        val r = RingtoneManager.getRingtone(ctx, toneUri(ctx, kind)) ?: return null
        r.audioAttributes = AudioAttributes.Builder()
            .setUsage(
                if (kind == Kind.RING) AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                else AudioAttributes.USAGE_NOTIFICATION,
            )
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        r.isLooping = looping
        // 0-100 maps onto this player instance's volume.
        r.volume = volume(ctx, kind) / 100f
        return r
    }

    // ---------------- ring (inbound call) ---------------------------------

    /** Start our own ring tone + vibration for an inbound call, on the main
     *  thread. Idempotent — while ringing, further calls do nothing. The
     *  ring stops by itself after [RING_TIMEOUT_MS]. */
    fun startRinging(context: Context, from: String): Boolean {
        // The application context is used because this object outlives any activity and keeps a
        // reference in vibratorCtx.
        val ctx = context.applicationContext
        // The result only says whether the work was queued, not whether anything played.
        return mainHandler.post {
            // The flag is read and written only on the main looper, so no lock is needed; a second
            // start while ringing leaves the first ring and its one pending timeout untouched.
            if (ringing) return@post
            ringing = true
            val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val phoneMode = audio.ringerMode
            val mode = mode(ctx, Kind.RING)
            // Sound needs the phone in Normal; vibration is allowed in Normal or Vibrate. For
            // example, app mode SOUND with the phone on Vibrate gives neither.
            val sound = mode.sound && phoneMode == AudioManager.RINGER_MODE_NORMAL
            val vibe = mode.vibrate && phoneMode != AudioManager.RINGER_MODE_SILENT
            CrashReporter.log(
                "ALERT",
                "ring START from=$from appMode=${mode.name} " +
                    "phoneMode=${modeName(phoneMode)} " +
                    "ringVolume=${audio.getStreamVolume(AudioManager.STREAM_RING)} " +
                    "appVolume=${volume(ctx, Kind.RING)}% sound=$sound vibrate=$vibe",
            )
            if (sound) {
                try {
                    // Stays null when no tone could be built; stop() copes with that.
                    ringtone = buildTone(ctx, Kind.RING, looping = true)?.also { it.play() }
                } catch (t: Throwable) {
                    CrashReporter.log(
                        "ALERT",
                        "ringtone FAILED: ${t.javaClass.simpleName}: ${t.message}",
                    )
                }
            }
            if (vibe) {
                runCatching {
                    val v = vibrator(ctx)
                    // The pattern is no delay, 1s on, 1s off, and repeat index 0 loops it until
                    // cancel() in stop().
                    v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 1000, 1000), 0))
                }.onFailure {
                    CrashReporter.log(
                        "ALERT",
                        "ring vibrate FAILED: ${it.javaClass.simpleName}: ${it.message}",
                    )
                }
            }
            // Posted even when neither sound nor vibration started, so the ringing flag is always
            // cleared within 60s.
            mainHandler.postDelayed(timeout, RING_TIMEOUT_MS)
        }
    }

    /** Stop the ring tone + vibration. Safe to call when nothing is ringing. */
    fun stopRinging(context: Context?, reason: String): Boolean =
        mainHandler.post { stop(reason) }

    private fun stop(reason: String) {
        if (!ringing) return
        ringing = false
        // Removes the pending timeout so it cannot stop a later ring early.
        mainHandler.removeCallbacks(timeout)
        runCatching { ringtone?.stop() }
        ringtone = null
        // vibratorCtx is set only once vibrator() has run, so nothing is cancelled if no vibration
        // was ever requested.
        vibratorCtx?.let { runCatching { vibrator(it).cancel() } }
        CrashReporter.log("ALERT", "ring STOP ($reason)")
    }

    // ---------------- text alert ------------------------------------------

    /** One alert (sound and/or vibration) for an inbound message; `from`
     *  only goes into the log line. */
    fun playMessageAlert(context: Context, from: String): Boolean {
        val ctx = context.applicationContext
        return mainHandler.post {
            val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val phoneMode = audio.ringerMode
            val m = mode(ctx, Kind.TEXT)
            val sound = m.sound && phoneMode == AudioManager.RINGER_MODE_NORMAL
            val vibe = m.vibrate && phoneMode != AudioManager.RINGER_MODE_SILENT
            CrashReporter.log(
                "ALERT",
                "text alert from=$from appMode=${m.name} " +
                    "phoneMode=${modeName(phoneMode)} " +
                    "notifVolume=${audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION)} " +
                    "appVolume=${volume(ctx, Kind.TEXT)}% sound=$sound vibrate=$vibe",
            )
            if (sound) {
                runCatching {
                    // Not kept in a field: a non-looping one-shot ends by itself and is never
                    // stopped.
                    buildTone(ctx, Kind.TEXT, looping = false)?.play()
                }.onFailure {
                    CrashReporter.log(
                        "ALERT",
                        "text sound FAILED: ${it.javaClass.simpleName}: ${it.message}",
                    )
                }
            }
            if (vibe) {
                // Two short pulses — distinguishable from a call ring.
                runCatching {
                    vibrator(ctx).vibrate(
                        VibrationEffect.createWaveform(longArrayOf(0, 300, 150, 300), -1),
                    )
                }.onFailure {
                    CrashReporter.log(
                        "ALERT",
                        "text vibrate FAILED: ${it.javaClass.simpleName}: ${it.message}",
                    )
                }
            }
        }
    }

    // ---------------- ringtone picker preview ----------------------------

    /** Preview a type's current tone for up to 4 seconds, regardless of the
     *  app mode. A new preview stops the last one. */
    fun preview(context: Context, kind: Kind): Boolean {
        val ctx = context.applicationContext
        return mainHandler.post {
            // Stopped before replacing, so two previews never overlap.
            runCatching { preview?.stop() }
            try {
                preview = buildTone(ctx, kind, looping = false)?.also { it.play() }
            } catch (t: Throwable) {
                // Cleared so the delayed stop finds nothing to act on.
                preview = null
                CrashReporter.log("ALERT", "preview FAILED: ${t.javaClass.simpleName}: ${t.message}")
            }
            mainHandler.postDelayed({ runCatching { preview?.stop() } }, 4000)
        }
    }

    // ---------------- helpers ---------------------------------------------

    /** Also remembers the context so [stop] can cancel the vibration. */
    @Suppress("DEPRECATION")
    private fun vibrator(ctx: Context): Vibrator {
        vibratorCtx = ctx
        return ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    private fun modeName(mode: Int) = when (mode) {
        AudioManager.RINGER_MODE_SILENT -> "SILENT"
        AudioManager.RINGER_MODE_VIBRATE -> "VIBRATE"
        AudioManager.RINGER_MODE_NORMAL -> "NORMAL"
        else -> mode.toString()
    }
}
