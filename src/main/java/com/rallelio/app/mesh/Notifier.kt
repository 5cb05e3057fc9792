/*
 * Turns mesh and control-room events into Android notifications: incoming SOS, chats, delivery
 * receipts, relays, alerts and rescue updates. The init block registers three channels. Each event
 * method picks one channel, fills a NotificationCompat.Builder and hands it to post. post drops
 * the notification unless canPost allows it, and otherwise notifies under a fresh id from nextId.
 * Every notification opens MainActivity through open, with a route extra naming the screen. The
 * SOS, alert and rescue paths also call vibrate themselves, outside post, so the phone buzzes even
 * when the notification is suppressed.
 */
package com.rallelio.app.mesh

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.rallelio.app.MainActivity
import com.rallelio.app.R

class Notifier(private val context: Context) {
    companion object {
        const val CH_SOS = "sos_alerts_v2"
        const val CH_MSG = "messages"
        const val CH_RELAY = "relay"
        // wait-vibrate-wait-vibrate-wait-long vibrate: a distinct pager-style alarm pattern.
        val SOS_PATTERN = longArrayOf(0, 500, 200, 500, 200, 900)
    }

    /**
     * Channels are registered at construction so that later builders naming CH_SOS, CH_MSG or
     * CH_RELAY post to existing channels. On Android 8 and later the channel's sound and vibration
     * apply instead of the builder's setVibrate. Creating a channel whose id already exists keeps
     * its original sound and vibration, so edits to those settings here do not reach channels that
     * are already installed.
     */
    init {
        val nm = context.getSystemService(NotificationManager::class.java)
        // USAGE_ALARM plays the channel sound on the alarm stream, so its loudness follows the
        // alarm volume rather than the notification volume.
        val alarmSound = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        nm.createNotificationChannel(NotificationChannel(CH_SOS, "Incoming SOS alerts", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Loud alert when an SOS reaches this phone"
            enableVibration(true)
            vibrationPattern = SOS_PATTERN
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), alarmSound)
        })
        nm.createNotificationChannel(NotificationChannel(CH_MSG, "Messages and receipts", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Chats and Delivered receipts"
        })
        // Low importance means no sound and no heads-up popup for relay notices.
        nm.createNotificationChannel(NotificationChannel(CH_RELAY, "Relay activity", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Shown when this phone relays an emergency for someone else"
        })
    }

    /**
     * Below API 33 the permission part is always true. Even then, the user can switch the app's
     * notifications off, and areNotificationsEnabled reports that; a false result makes post drop
     * the notification silently.
     */
    private fun canPost(): Boolean {
        // POST_NOTIFICATIONS is a runtime permission on 13+.
        val perm = Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        return perm && NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Each posted notification takes the next id, so new ones never replace earlier ones. The
     * counter lives only in this instance, and a new Notifier starts again at 1000.
     */
    private var nextId = 1000
    /**
     * The request code is route.hashCode(), so every notification for the same route shares one
     * PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras. FLAG_IMMUTABLE satisfies the
     * mutability flag that Android 12 and later require. CLEAR_TOP with SINGLE_TOP reuses a
     * MainActivity already on top instead of stacking a new one.
     */
    private fun open(route: String): PendingIntent = PendingIntent.getActivity(
        context, route.hashCode(),
        Intent(context, MainActivity::class.java).putExtra("route", route)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    private fun post(builder: NotificationCompat.Builder) {
        if (!canPost()) return
        // Any throwable from build or notify is swallowed, so callers of the event methods never
        // see a posting failure.
        try { NotificationManagerCompat.from(context).notify(nextId++, builder.build()) } catch (_: Throwable) {}
    }

    fun sosReceived(type: String, from: String, text: String, lat: Double?, lng: Double?, hops: Int) {
        // The location line appears only when both coordinates are present; for example,
        // 12.3456789 and 76.5 become "12.34568, 76.50000".
        val loc = if (lat != null && lng != null) "\n📍 %.5f, %.5f".format(lat, lng) else ""
        post(NotificationCompat.Builder(context, CH_SOS)
            .setSmallIcon(R.drawable.ic_notification).setColor(0xFFD32F2F.toInt())
            .setContentTitle("🆘 $type from $from").setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$text$loc\nRelayed over $hops hop(s) through the mesh"))
            .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVibrate(SOS_PATTERN).setAutoCancel(true).setContentIntent(open("inbox")))
        // This runs regardless of canPost, adding a direct buzz to the channel's own vibration.
        vibrate(SOS_PATTERN)
    }

    fun chatReceived(from: String, text: String, hops: Int) = post(
        NotificationCompat.Builder(context, CH_MSG)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle(from).setContentText(text)
            .setSubText("via mesh · $hops hop(s)").setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE).setAutoCancel(true)
            .setContentIntent(open("messages")))

    fun delivered(type: String, gateway: String, hops: Int, latencyMs: Long) = post(
        NotificationCompat.Builder(context, CH_MSG)
            .setSmallIcon(R.drawable.ic_notification).setColor(0xFF2E7D32.toInt())
            .setContentTitle("✅ $type delivered")
            .setContentText("Reached $gateway in $hops hop(s) · ACK after $latencyMs ms")
            .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true)
            .setContentIntent(open("messages")))

    /**
     * setTimeoutAfter removes the relay notice after one minute if the user has not dismissed it.
     */
    fun relayed(type: String, from: String, nextHop: String) = post(
        NotificationCompat.Builder(context, CH_RELAY)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle("Relayed $type from $from")
            .setContentText("Passed on to $nextHop — your phone is helping")
            .setPriority(NotificationCompat.PRIORITY_LOW).setTimeoutAfter(60_000)
            .setAutoCancel(true).setContentIntent(open("network")))

    /**
     * This uses the SOS channel, so alerts get the alarm sound. The .also runs after post returns
     * Unit, so vibrate fires even when the notification was dropped.
     */
    fun alert(level: String, title: String, text: String) = post(
        NotificationCompat.Builder(context, CH_SOS)
            .setSmallIcon(R.drawable.ic_notification).setColor(0xFFD32F2F.toInt())
            .setContentTitle("📢 $level: $title").setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true).setContentIntent(open("home")))
        .also { vibrate(SOS_PATTERN) }

    /**
     * A rescue-status update from the district control room. A blank [note] falls back to a
     * default line.
     */
    fun rescueUpdate(title: String, note: String) = post(
        NotificationCompat.Builder(context, CH_SOS)
            .setSmallIcon(R.drawable.ic_notification).setColor(0xFF2E7D32.toInt())
            .setContentTitle("🚤 $title").setContentText(note.ifBlank { "Message from the district control room" })
            .setStyle(NotificationCompat.BigTextStyle().bigText(note.ifBlank { "Message from the district control room" }))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true).setContentIntent(open("home")))
        .also { vibrate(longArrayOf(0, 300, 150, 300)) }

    /**
     * The default is a single 80 ms buzz with no delay. A repeat index of -1 plays the waveform
     * once, and a missing Vibrator service returns without buzzing.
     */
    fun vibrate(pattern: LongArray = longArrayOf(0, 80)) {
        // Failures are ignored; the notification itself does not depend on this.
        runCatching {
            val v = context.getSystemService(Vibrator::class.java) ?: return
            v.vibrate(VibrationEffect.createWaveform(pattern, -1))
        }
    }
}
