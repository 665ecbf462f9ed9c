package com.welbenex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Fires a simple "begins in 10 minutes" local notification for a followed
 * programme.
 *
 * Each reminder is a 7-day periodic WorkRequest whose *first* run happens at
 * the programme's next weekly occurrence (minus 10 minutes). schedule()
 * computes that next occurrence from the programme's weekday/time off today's
 * clock, in the programme's own timezone. After that it repeats weekly.
 *
 * Scheduling again under the same unique name replaces the existing work
 * (ExistingPeriodicWorkPolicy.UPDATE); cancelling removes the unique work,
 * skipping future runs.
 */
class ProgrammeReminderWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        val id = inputData.getInt(KEY_PROGRAMME_ID, 0)
        val title = inputData.getString(KEY_TITLE)

        val notificationManager =
            applicationContext.getSystemService(NotificationManager::class.java)
        // Channels exist only from Android 8. Creating one with an existing ID keeps the user's
        // settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Radio programme reminders",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Reminders for radio programmes you follow"
                setShowBadge(false)
            }
            notificationManager.createNotificationChannel(channel)
        }

        val openApp = Intent(applicationContext, PublicRadioActivity::class.java).apply {
            // If the radio page is already in the back stack, bring it to the
            // front and drop any activities above it.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Every reminder uses this request code and an intent without extras, so all share one
        // PendingIntent. Android 12 and later require a mutability flag.
        val contentIntent = PendingIntent.getActivity(
            applicationContext,
            REQUEST_CODE_OPEN_APP,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title ?: "Radio programme")
            .setContentText("Begins in 10 minutes. Tap to listen live.")
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()

        // One notification ID per programme, so a newer reminder replaces that programme's older
        // one. A missing id reads as 0.
        notificationManager.notify(NOTIFICATION_ID_BASE + id, notification)
        return Result.success()
    }

    companion object {
        private const val KEY_PROGRAMME_ID = "id"
        private const val KEY_TITLE = "title"

        private const val CHANNEL_ID = "radio_programme_reminders"
        private const val NOTIFICATION_ID_BASE = 100_000
        private const val REQUEST_CODE_OPEN_APP = 1
        private const val REMIND_BEFORE_MINUTES = 10

        /**
         * Schedule (or reschedule) a weekly reminder for the given programme.
         * `day + 1` is taken (modulo 7) as the Calendar.DAY_OF_WEEK of the
         * programme, and `start` begins with an `HH:mm` time in `timezone`.
         */
        fun schedule(
            context: Context,
            id: Int,
            title: String,
            day: Int,
            start: String,
            timezone: String
        ) {
            val tz = TimeZone.getTimeZone(timezone)
            val now = Calendar.getInstance(tz)
            // The weekday offset is counted from today's date. Example: day 4 targets
            // DAY_OF_WEEK 5; from Monday (2) that is (5 − 2 + 7) % 7 = 3 days ahead.
            val next = Calendar.getInstance(tz).apply {
                // Only the first five characters are read, so "21:30:00" gives hour 21 and minute
                // 30; an unparsable part counts as 0.
                val parts = start.take(5).split(":")
                set(Calendar.HOUR_OF_DAY, parts.getOrNull(0)?.toIntOrNull() ?: 0)
                set(Calendar.MINUTE, parts.getOrNull(1)?.toIntOrNull() ?: 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)

                // Move forward to the programme's weekday within the coming week.
                add(Calendar.DAY_OF_YEAR, (day + 1 - get(Calendar.DAY_OF_WEEK) + 7) % 7)
                // Ten minutes before the start, which for "00:05" is 23:55 the day before.
                add(Calendar.MINUTE, -REMIND_BEFORE_MINUTES)

                // If that time has already passed (or is "now") this week,
                // push to next week.
                if (timeInMillis <= now.timeInMillis) {
                    add(Calendar.DAY_OF_YEAR, 7)
                }
            }

            // Always positive, because next was pushed past now above.
            val delayMillis = next.timeInMillis - now.timeInMillis
            // Later runs follow at fixed 7-day intervals; weekday and time are not recomputed.
            val request = PeriodicWorkRequestBuilder<ProgrammeReminderWorker>(7, TimeUnit.DAYS)
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .setInputData(workDataOf(KEY_PROGRAMME_ID to id, KEY_TITLE to title))
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "radio-programme-$id",
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        }

        fun cancel(context: Context, id: Int) {
            // Must match the unique name built in schedule().
            WorkManager.getInstance(context).cancelUniqueWork("radio-programme-$id")
        }
    }
}
