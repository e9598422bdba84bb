/*
 * Checks each method of the Reminders module against the Host's in-memory calendars, with a fresh
 * Host per test because JUnit builds a new instance for every test method. The helpers make a
 * call, require that its promise resolved, and return the value. Reminders are built and read back
 * as maps, and fields reduces each one to the date, time, frequency and end_repeat that a round
 * trip must keep. The permission tests settle the promise either by answering through the activity
 * or by leaving no activity to ask.
 */
package com.dranovo.reactnativereminders

import android.provider.CalendarContract
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class RemindersModuleTest {
  private val host = Host()
  private val module = host.module

  /**
   * A promise still waiting has settled null, so this also fails a call that never answered.
   */
  private fun resolved(outcome: Host.Outcome): Any? {
    assertEquals("resolve", outcome.settled)
    return outcome.value
  }

  private fun add(config: JavaOnlyMap) = resolved(host.call { module.addReminder(config, it) }) as ReadableMap

  private fun list(): List<ReadableMap> {
    // Only calendar 1 is read, and every test adds its reminders there.
    val reminders = resolved(host.call { module.getReminders(JavaOnlyMap.of("calendar_id", 1), it) }) as ReadableArray
    return (0 until reminders.size()).map { reminders.getMap(it) }
  }

  /**
   * time and end_repeat are always put, as null when absent, while frequency is left out unless
   * given.
   */
  private fun reminder(date: String, time: String?, frequency: Int? = null, endRepeat: String? = null) = JavaOnlyMap.of(
    "calendar_id", 1, "title", "Title", "note", "Note", "date", date, "time", time
  ).apply {
    if (frequency != null) putInt("frequency", frequency)
    putString("end_repeat", endRepeat)
  }

  // date, time, frequency and end_repeat as the JS side reads them
  private fun fields(reminder: ReadableMap) = listOf(
    reminder.getString("date"),
    reminder.getString("time"),
    if (reminder.isNull("frequency")) null else reminder.getInt("frequency"),
    reminder.getString("end_repeat")
  )

  @Test
  fun permissionAlreadyGrantedResolvesTrueWithoutAsking() {
    // With both permissions held, true comes back at once and no permission activity is started.
    shadowOf(host.application).grantPermissions("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR")
    assertEquals(true, resolved(host.call { module.requestPermission(it) }))
    assertNull(shadowOf(host.activity).nextStartedActivityForResult)
  }

  @Test
  fun permissionIsAskedThroughTheActivityAndResolvesTheAnswer() {
    // one of the two is not enough
    shadowOf(host.application).grantPermissions("android.permission.READ_CALENDAR")
    // With only READ granted, each call asks again, and its outcome stays unsettled until the
    // answer arrives: first a denial, then a grant.
    for (grant in listOf(false, true)) {
      val outcome = host.call { module.requestPermission(it) }
      assertNull(outcome.settled)
      host.answerPermissionRequest(grant)
      assertEquals(grant, resolved(outcome))
    }
  }

  @Test
  fun aPermissionRequestThatCannotBeAskedIsNotGranted() {
    // With no current activity, the request cannot be asked, so it rejects.
    host.reactContext.onHostDestroy()
    assertEquals("reject", host.call { module.requestPermission(it) }.settled)
    host.reactContext.onHostResume(host.activity)
    host.call { module.requestPermission(it) }
    // Android cancels a second request while the first is open, with no results
    assertEquals(false, resolved(host.call { module.requestPermission(it) }))
  }

  @Test
  fun calendarsAreListed() {
    // Host added the two calendars in order, so the Local one comes second with id 2.
    val calendars = resolved(host.call { module.getCalendarsAndroid(it) }) as ReadableArray
    assertEquals(2, calendars.size())
    val second = calendars.getMap(1)
    assertEquals(2, second.getInt("calendar_id"))
    assertEquals("Local", second.getString("calendar_account"))
    assertEquals(CalendarContract.ACCOUNT_TYPE_LOCAL, second.getString("calendar_account_type"))
    assertEquals("Birthdays", second.getString("calendar_name"))
  }

  @Test
  fun remindersOfEachKindAreAddedWithAnAlertAndListedBackAsTheyWereGiven() {
    // The default zone is restored in the finally block, so later tests see the original one.
    val zone = TimeZone.getDefault()
    try {
      // one zone east of UTC and one west, where an all-day date is at risk of moving
      for (id in listOf("Asia/Tokyo", "America/New_York")) {
        TimeZone.setDefault(TimeZone.getTimeZone(id))
        val given = listOf(
          reminder("2027-01-11", "09:30:00"),
          reminder("2027-01-11", null),
          reminder("2027-01-13", "18:00:00", frequency = 1, endRepeat = "2027-03-31"),
          reminder("2027-02-14", null, frequency = 3)
        )
        val ids = given.map { add(it).getString("device_reminder_id") }
        // Both zones add to calendar 1, so only the last four listed belong to this round.
        val listed = list().takeLast(given.size)
        assertEquals(id, ids, listed.map { it.getString("device_reminder_id") })
        assertEquals(id, given.map(::fields), listed.map(::fields))
      }
    } finally {
      TimeZone.setDefault(zone)
    }
    // Two zones times four reminders gives 8 alerts. Row n, counting from 0, points at event n+1,
    // which shows one METHOD_ALERT alert per event in the order the events were added.
    host.application.contentResolver.query(
      CalendarContract.Reminders.CONTENT_URI,
      arrayOf(CalendarContract.Reminders.EVENT_ID, CalendarContract.Reminders.METHOD),
      null, null, null
    )!!.use { alerts ->
      assertEquals(8, alerts.count)
      while (alerts.moveToNext()) {
        assertEquals((alerts.position + 1).toLong(), alerts.getLong(0))
        assertEquals(CalendarContract.Reminders.METHOD_ALERT, alerts.getInt(1))
      }
    }
  }

  @Test
  fun aReminderWithoutCalendarIdIsRejected() {
    val noCalendar = JavaOnlyMap.of("title", "Title", "date", "2027-01-11", "time", "09:30:00")
    // The call rejects before anything is written, so calendar 1 stays empty.
    assertEquals("reject", host.call { module.addReminder(noCalendar, it) }.settled)
    assertEquals(emptyList<ReadableMap>(), list())
  }

  @Test
  fun aReminderIsEditedInPlace() {
    val id = add(reminder("2027-01-11", "09:30:00")).getString("device_reminder_id")
    // The edit moves the date, drops the time, sets frequency 2 and renames the reminder, all
    // while keeping the same id.
    val edited = reminder("2027-01-20", null, frequency = 2).apply {
      putString("device_reminder_id", id)
      putString("title", "Renamed")
    }
    assertEquals(id, (resolved(host.call { module.editReminder(edited, it) }) as ReadableMap).getString("device_reminder_id"))
    val listed = list().single()
    assertEquals(id, listed.getString("device_reminder_id"))
    assertEquals("Renamed", listed.getString("title"))
    assertEquals(listOf("2027-01-20", null, 2, null), fields(listed))
    // frequency null, as the module lists a reminder that doesn't repeat
    edited.putString("time", "08:00:00")
    edited.putNull("frequency")
    resolved(host.call { module.editReminder(edited, it) })
    assertEquals(listOf("2027-01-20", "08:00:00", null, null), fields(list().single()))
  }

  @Test
  fun aReminderIsRemovedOnce() {
    val id = add(reminder("2027-01-11", "09:30:00")).getString("device_reminder_id")!!
    // The first removal resolves true. A second removal on the same id resolves false because
    // nothing is left to remove, and an id that isn't a number rejects.
    assertEquals(true, resolved(host.call { module.removeReminder(id, it) }))
    assertEquals(emptyList<ReadableMap>(), list())
    assertEquals(false, resolved(host.call { module.removeReminder(id, it) }))
    assertEquals("reject", host.call { module.removeReminder("not-an-id", it) }.settled)
  }
}
