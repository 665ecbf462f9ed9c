/*
 * Checks the weekly programme reminder work. One test schedules a reminder for a programme from
 * the test radio schedule, then runs the worker once with the input stored for that work and
 * inspects the notification it posts. The other computes the expected first delay for several
 * slots in a fixed zone and compares it with the delay schedule enqueued. Unique work names carry
 * the programme id, which is how both tests find the work they scheduled.
 */
package com.welbenex.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.welbenex.app.api.ApiClient
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The weekly programme reminder; the first-delay rule. */
@RunWith(RobolectricTestRunner::class)
class ProgrammeReminderTest {
    private val context get() = TestBackend.context
    private val work get() = WorkManager.getInstance(context)

    @Before
    fun setUp() = TestBackend.freshProcess()

    @Test
    fun scheduleEnqueuesWeeklyWorkAndItsRunPostsTheReminderThatOpensTheRadio() {
        TestBackend.start()
        val week = runBlocking { ApiClient.instance.getRadioSchedule() }.body()!!
        val programme = week.days[3].programmes.first { it.title == "Evening Devotion" }
        // Following twice (a double tap) still leaves one weekly work.
        repeat(2) {
            ProgrammeReminderWorker.schedule(context, programme.id, programme.title, programme.day_of_week, programme.start_time, week.timezone)
        }
        // The work is unique per programme id, so the second schedule call leaves a single entry
        // instead of adding another.
        val scheduled = work.getWorkInfosForUniqueWork("radio-programme-${programme.id}").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.state)
        assertEquals(TimeUnit.DAYS.toMillis(7), scheduled.periodicityInfo!!.repeatIntervalMillis)

        // Its run, now: the same worker with the input the scheduled work holds.
        val dao = WorkManagerImpl.getInstance(context).workDatabase.workSpecDao()
        // WorkInfo does not carry input data, so it is read from the work database; Room refuses
        // queries on the main thread, hence the IO dispatcher.
        val input = runBlocking(Dispatchers.IO) { dao.getWorkSpec(scheduled.id.toString())!!.input }
        val run = OneTimeWorkRequest.Builder(ProgrammeReminderWorker::class.java).setInputData(input).build()
        work.enqueue(run)
        // Polls up to 200 times, about ten seconds, idling the main looper between checks so the
        // worker's posted work runs.
        for (i in 0 until 200) {
            if (work.getWorkInfoById(run.id).get()?.state == WorkInfo.State.SUCCEEDED) break
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "Evening Devotion" }
        assertEquals("Begins in 10 minutes. Tap to listen live.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping the reminder opens the radio screen.
        assertEquals(PublicRadioActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun firstDelayReachesTenMinutesBeforeTheNextWeeklySlotInTheProgrammesZone() {
        val zone = ZoneId.of("Pacific/Kiritimati") // UTC+14, no daylight saving
        val now = ZonedDateTime.now(zone)
        // Slot times are built at minute precision, because schedule receives them without
        // seconds.
        val minute = now.truncatedTo(ChronoUnit.MINUTES)
        val sunday = now.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)).with(LocalTime.of(0, 5))
        val slots = listOf(
            minute.plusHours(3), // later today: this week's slot
            minute.minusHours(3), // passed today: next week's
            minute.minusDays(1).plusHours(1), // an earlier weekday: six days on
            sunday, // Sunday 00:05: reminded on Saturday 23:55, across the week's end
        )
        slots.forEachIndexed { index, slot ->
            val id = 9100 + index
            // The expected due time is ten minutes before the slot, moved a week on if already
            // past; a slot three hours ahead is due in 2 h 50 min, one three hours ago in 6 days
            // 20 h 50 min.
            val due = slot.minusMinutes(10).let { if (it.isAfter(now)) it else it.plusWeeks(1) }
            // DayOfWeek.value runs from 1 for Monday to 7 for Sunday; % 7 turns Sunday into 0, the
            // form schedule takes.
            ProgrammeReminderWorker.schedule(context, id, "Slot $id", slot.dayOfWeek.value % 7, "%02d:%02d:00".format(slot.hour, slot.minute), zone.id)
            val delay = work.getWorkInfosForUniqueWork("radio-programme-$id").get().single().initialDelayMillis
            // Five seconds of tolerance covers the time that passes between now and the enqueue.
            assertEquals("slot $slot", Duration.between(now, due).toMillis().toDouble(), delay.toDouble(), 5_000.0)
        }
    }
}
