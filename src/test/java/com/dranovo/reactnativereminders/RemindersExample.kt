/*
 * Walks through every method of the Reminders module once, in the order an app would use them, and
 * prints each promise's outcome as Outcome's toString gives it: "resolve" or "reject" with the
 * value, or "null null" for a call still waiting.
 */
package com.dranovo.reactnativereminders

import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The start: plays the React Native app that loads RemindersPackage and calls each method of the
// "Reminders" module, printing what each promise resolves or rejects. Run it with
// mvn -B -q test -Dtest=RemindersExample -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner::class)
class RemindersExample {
  @Test
  fun run() {
    val host = Host()
    val module = host.module

    // The permission promise stays unsettled until the answer goes back through the activity, so
    // it is printed only after answerPermissionRequest.
    val permission = host.call { module.requestPermission(it) }
    host.answerPermissionRequest(grant = true)
    println("requestPermission: $permission")
    println("getCalendarsAndroid: ${host.call { module.getCalendarsAndroid(it) }}")

    val timed = JavaOnlyMap.of("calendar_id", 1, "title", "Dentist", "note", "Bring the card", "date", "2027-01-11", "time", "09:30:00")
    val added = host.call { module.addReminder(timed, it) }
    println("addReminder (timed): $added")
    // With no "time" key, this reminder takes the all-day form that the module tests also add.
    val allDay = JavaOnlyMap.of("calendar_id", 1, "title", "Holiday", "note", null, "date", "2027-01-12")
    println("addReminder (all day): ${host.call { module.addReminder(allDay, it) }}")
    val weekly = JavaOnlyMap.of(
      "calendar_id", 1, "title", "Gym", "note", null, "date", "2027-01-13", "time", "18:00:00",
      "frequency", 1, "end_repeat", "2027-03-31"
    )
    println("addReminder (weekly until 2027-03-31): ${host.call { module.addReminder(weekly, it) }}")
    val yearly = JavaOnlyMap.of("calendar_id", 1, "title", "Birthday", "note", null, "date", "2027-02-14", "frequency", 3)
    println("addReminder (yearly, all day): ${host.call { module.addReminder(yearly, it) }}")
    println("getReminders: ${host.call { module.getReminders(JavaOnlyMap.of("calendar_id", 1), it) }}")

    // addReminder resolves with a map holding device_reminder_id. Writing that id and a new time
    // into the timed map makes editReminder change that same reminder.
    val id = (added.value as JavaOnlyMap).getString("device_reminder_id")
    timed.putString("device_reminder_id", id)
    timed.putString("time", "10:00:00")
    println("editReminder: ${host.call { module.editReminder(timed, it) }}")
    println("removeReminder: ${host.call { module.removeReminder(id!!, it) }}")
    // Listing again after the removal shows what is left in calendar 1.
    println("getReminders: ${host.call { module.getReminders(JavaOnlyMap.of("calendar_id", 1), it) }}")
  }
}
