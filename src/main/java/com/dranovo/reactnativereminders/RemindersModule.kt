package com.dranovo.reactnativereminders

import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class RemindersModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), PermissionListener {
  private data class PrepareReminderResult(
    val eventValues: ContentValues,
    val resolveValues: WritableMap
  )

  private data class FormatDateResult(
    val date: String?,
    val time: String?
  )

  private data class ParseRecurrenceRuleResult(
    val frequency: Int?,
    // Date below is formatted as "yyyy-MM-dd"
    val endRepeat: String?
  )

  var permissionPromise: Promise? = null

  override fun getName(): String {
    return "Reminders"
  }

  // Handle the result of the permission request
  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ): Boolean {
    if (requestCode == 9397) {
      // Check if both READ_CALENDAR and WRITE_CALENDAR are granted
      val allGranted = grantResults.isNotEmpty() && grantResults.none { it != PackageManager.PERMISSION_GRANTED }

      // Resolve the promise with the permission status
      if (allGranted) {
        permissionPromise?.resolve(true)
      } else {
        permissionPromise?.resolve(false)
      }
      return true // Permission result handled
    }
    return true
  }

  @ReactMethod
  fun requestPermission(promise: Promise) {
    val permissions = arrayOf(
      "android.permission.READ_CALENDAR",
      "android.permission.WRITE_CALENDAR"
    )
    val isPermissionGranted =
      permissions.all {
        ContextCompat.checkSelfPermission(
          reactApplicationContext.baseContext,
          it
        ) == PackageManager.PERMISSION_GRANTED
      }

    if (isPermissionGranted) {
      promise.resolve(true)
      return
    }

    // Request permission through the current PermissionAwareActivity
    permissionPromise = promise
    val activity = reactApplicationContext.currentActivity as? PermissionAwareActivity
    if (activity == null) {
      promise.reject("E_NO_ACTIVITY", "No current activity to ask for the calendar permission")
      return
    }
    activity.requestPermissions(permissions, 9397, this)
  }

  @ReactMethod
  fun getCalendarsAndroid(promise: Promise) {
    try {
      val projection = arrayOf(
        CalendarContract.Calendars._ID,
        CalendarContract.Calendars.ACCOUNT_NAME,
        CalendarContract.Calendars.ACCOUNT_TYPE,
        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
      )

      val cursor: Cursor? = reactApplicationContext.contentResolver.query(
        CalendarContract.Calendars.CONTENT_URI,
        projection,
        null,
        null,
        null
      )

      val calendars = WritableNativeArray()

      cursor?.use {
        while (it.moveToNext()) {
          val calendarId = it.getInt(0)
          val accountName = it.getString(1)
          val accountType = it.getString(2)
          val calendarName = it.getString(3)

          val calendar = WritableNativeMap().apply {
            putInt("calendar_id", calendarId)
            putString("calendar_account", accountName)
            putString("calendar_account_type", accountType)
            putString("calendar_name", calendarName)
          }

          calendars.pushMap(calendar)
        }
      }
      promise.resolve(calendars)
    } catch (e: Exception) {
      // Handle the error and return a rejected promise
      promise.reject(e)
    }
  }

  @ReactMethod
  fun getReminders(config: ReadableMap, promise: Promise) {
    try {
      // Get the selected calendar ID from the config map
      val calendarId = config.getInt("calendar_id")
      // Define the projection to specify the columns you want to retrieve
      val projection = arrayOf(
        CalendarContract.Events._ID,
        CalendarContract.Events.CALENDAR_ID,
        CalendarContract.Events.CUSTOM_APP_URI,
        CalendarContract.Events.TITLE,
        CalendarContract.Events.DESCRIPTION,
        CalendarContract.Events.DTSTART,
        CalendarContract.Events.ALL_DAY,
        CalendarContract.Events.RRULE
      )

      // Define the selection criteria to filter events by calendar ID and custom uri
      val selection = "((${CalendarContract.Events.CALENDAR_ID} = ?) AND (${CalendarContract.Events.CUSTOM_APP_URI} = ?))"
      val selectionArgs = arrayOf(
        calendarId.toString(),
        reactApplicationContext.packageName,
      )

      // Perform the query on the calendar content resolver
      val cursor: Cursor? = reactApplicationContext.contentResolver.query(
        CalendarContract.Events.CONTENT_URI,
        projection,
        selection,
        selectionArgs,
        null
      )

      val reminders = WritableNativeArray()

      // Iterate over the cursor and retrieve event details
      cursor?.use {
        while (it.moveToNext()) {
          val reminderId = it.getLong(0)
          val currentCalendarId = it.getInt(1)
          val customAppUri = it.getString(2)
          val title = it.getString(3)
          val description = it.getString(4)
          // DTSTART represents the start time of the event in milliseconds since the epoch
          val startUnixDate = it.getLong(5)
          // ALL_DAY is a boolean indicating if the event is an all-day event
          val allDay = it.getInt(6)
          // RRULE is a string specifying the recurrence rule for the event
          val rrule = it.getString(7)
          val (date, time) = formatDate(Date(startUnixDate), if (allDay == 1) TimeZone.getTimeZone("UTC") else TimeZone.getDefault())
          val recurrenceRule = parseRecurrenceRule(rrule)
          val frequency = recurrenceRule.frequency
          val endRepeat = recurrenceRule.endRepeat

          // Create a map to hold the event details
          val reminder = WritableNativeMap().apply {
            putString("device_reminder_id", reminderId.toString())
            putInt("calendar_id", currentCalendarId)
            putString("custom_app_uri", customAppUri)
            putString("title", title)
            putString("note", description)
            putString("date", date)
            val formattedTime = if (allDay == 1) null else time
            putString("time", formattedTime)
            if (frequency != null) {
              putInt("frequency", frequency)
            } else {
              putNull("frequency")
            }
            putString("end_repeat", endRepeat)
          }

          // Add the reminder map to the reminders array
          reminders.pushMap(reminder)
        }
      }
      // Resolve the promise with the reminders array
      promise.resolve(reminders)
    } catch (e: Exception) {
      // Handle the error and return a rejected promise
      promise.reject(e)
    }
  }

  @ReactMethod
  fun addReminder(config: ReadableMap, promise: Promise) {
    try {
      // Prepare the reminder data
      val (eventValues, resolveValues) = prepareReminder(config)

      // Insert the event into the Calendar's content resolver
      val uri = reactApplicationContext.contentResolver.insert(
        CalendarContract.Events.CONTENT_URI,
        eventValues
      )

      // Retrieve the event ID from the inserted URI
      val eventId = uri?.lastPathSegment

      // Add the eventId to the resolveValues map
      resolveValues.putString("device_reminder_id", eventId)

      // Create a new ContentValues object to store the reminder
      val reminderValues = ContentValues().apply {
        put(CalendarContract.Reminders.EVENT_ID, eventId)
        put(CalendarContract.Reminders.MINUTES, 0)
        put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
      }

      // Insert the reminder into the Calendar's content resolver
      reactApplicationContext.contentResolver.insert(
        CalendarContract.Reminders.CONTENT_URI,
        reminderValues
      )

      // Resolve the promise with the resolveValues map
      promise.resolve(resolveValues)

    } catch (e: Exception) {
      // Catch any exceptions and reject the promise
      promise.reject(e)
    }
  }

  @ReactMethod
  fun editReminder(config: ReadableMap, promise: Promise) {
    try {
      // Retrieve the reminder ID from the config map
      val reminderId = config.getString("device_reminder_id")
      // Prepare the reminder data from the config map
      val (eventValues, resolveValues) = prepareReminder(config)

      // Construct the URI for the event to be updated
      val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, reminderId?.toLong() ?: -1)
      // Update the event in the Calendar's content resolver
      reactApplicationContext.contentResolver.update(
        uri,
        eventValues,
        null,
        null
      )

      // Add the reminderId to the resolveValues map
      resolveValues.putString("device_reminder_id", reminderId)
      // Resolve the promise with the resolveValues map
      promise.resolve(resolveValues)
    } catch (e: Exception) {
      // Catch any exceptions and reject the promise
      promise.reject(e)
    }
  }

  @ReactMethod
  fun removeReminder(id: String, promise: Promise) {
    try {
      // Construct the URI for the event to be deleted
      val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id.toLong())
      // Delete the event from the Calendar's content resolver
      val result = reactApplicationContext.applicationContext.contentResolver.delete(
        uri,
        null,
        null
      )
      // Resolve the promise with a boolean indicating whether the deletion was successful
      promise.resolve(result > 0)
    } catch (e: Exception) {
      // Catch any exceptions and reject the promise
      promise.reject(e)
    }
  }

  private fun prepareReminder(config: ReadableMap): PrepareReminderResult {
    val calendarId = config.getInt("calendar_id")
    val title = config.getString("title")
    val note = config.getString("note")
    val date = config.getString("date")
    val time = config.getString("time")
    val frequency = if (config.hasKey("frequency") && !config.isNull("frequency")) config.getInt("frequency") else null
    val endRepeat = config.getString("end_repeat")

    val startUnixDate = createDate(date, time)?.time
    val recurrenceRule = createRecurrenceRule(frequency, endRepeat)

    // ContentValues for the event
    val eventValues = ContentValues()
    eventValues.put(CalendarContract.Events.CALENDAR_ID, calendarId)
    eventValues.put(CalendarContract.Events.TITLE, title)
    eventValues.put(CalendarContract.Events.DESCRIPTION, note)
    eventValues.put(CalendarContract.Events.CUSTOM_APP_URI, reactApplicationContext.packageName)
    eventValues.put(CalendarContract.Events.HAS_ALARM, 1)
    eventValues.put(CalendarContract.Events.DTSTART, startUnixDate)

    if (frequency != null && time != null) {
      // Repetitive reminder
      eventValues.put(CalendarContract.Events.ALL_DAY, 0)
      eventValues.put(CalendarContract.Events.RRULE, recurrenceRule)
      eventValues.put(CalendarContract.Events.DURATION, "PT0S")
      eventValues.putNull(CalendarContract.Events.DTEND)
      eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
    } else if (frequency != null && time == null) {
      // Repetitive all day reminder
      eventValues.put(CalendarContract.Events.ALL_DAY, 1)
      eventValues.put(CalendarContract.Events.RRULE, recurrenceRule)
      eventValues.put(CalendarContract.Events.DURATION, "P1D")
      eventValues.putNull(CalendarContract.Events.DTEND)
      eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").id)
    } else if (time == null) {
      // All day reminder
      eventValues.put(CalendarContract.Events.ALL_DAY, 1)
      eventValues.putNull(CalendarContract.Events.RRULE)
      eventValues.putNull(CalendarContract.Events.DURATION)
      eventValues.put(CalendarContract.Events.DTEND, startUnixDate!! + (60 * 60 * 24 * 1000))
      eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").id)
    } else {
      // Regular reminder
      eventValues.put(CalendarContract.Events.ALL_DAY, 0)
      eventValues.putNull(CalendarContract.Events.RRULE)
      eventValues.putNull(CalendarContract.Events.DURATION)
      eventValues.put(CalendarContract.Events.DTEND, startUnixDate)
      eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
    }

    // WritableMap to resolve the promise with the values added
    val resolveValues = WritableNativeMap()
    resolveValues.putInt("calendar_id", calendarId)
    resolveValues.putString("title", title)
    resolveValues.putString("note", note)
    resolveValues.putString("date", date)
    resolveValues.putString("time", time)
    if (frequency != null) {
      resolveValues.putInt("frequency", frequency)
    } else {
      resolveValues.putNull("frequency")
    }
    resolveValues.putString("end_repeat", endRepeat)

    return PrepareReminderResult(eventValues, resolveValues)
  }

  private fun createDate(date: String?, time: String? = null): Date? {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    if (time == null) {
      dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    }
    return dateFormat.parse("$date ${time ?: "00:00:00"}")
  }

  private fun formatDate(date: Date?, timeZone: TimeZone): FormatDateResult {
    if (date == null) {
      return FormatDateResult(null, null)
    }
    val formatedDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { this.timeZone = timeZone }.format(date)
    val formatedTime = SimpleDateFormat("HH:mm:ss", Locale.US).format(date)
    return FormatDateResult(formatedDate, formatedTime)
  }

  // Builds an RRULE from the frequency and an optional end date in "yyyy-MM-dd" format,
  // the end date is added as UNTIL in UTC
  private fun createRecurrenceRule(frequency: Int?, endRepeat: String? = null): String? {
    if (frequency == null) return null
    val frequencyMap = mapOf(
      0 to "DAILY", // Daily
      1 to "WEEKLY", // Weekly
      2 to "MONTHLY", // Monthly
      3 to "YEARLY" // Yearly
    )
    val frequencyValue = frequencyMap[frequency] ?: return null
    val endRepeatString = if (endRepeat != null) {
      val endDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(endRepeat)
      val sdf = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US)
      sdf.timeZone = TimeZone.getTimeZone("UTC")
      ";UNTIL=" + sdf.format(endDate!!) + "Z"
    } else ""

    return "FREQ=$frequencyValue;INTERVAL=1$endRepeatString"
  }

  private fun parseRecurrenceRule(rrule: String?): ParseRecurrenceRuleResult {
    if (rrule == null) return ParseRecurrenceRuleResult(null, null)
    val frequencyMap = mapOf(
      "DAILY" to 0,
      "WEEKLY" to 1,
      "MONTHLY" to 2,
      "YEARLY" to 3
    )
    val rruleObj = rrule.split(';').associate {
      val (key, value) = it.split('=')
      key to value
    }
    val frequencyValue = rruleObj["FREQ"]
    val endRepeatValue = rruleObj["UNTIL"]

    val frequency = frequencyMap[frequencyValue]

    if (frequencyValue == null || frequency == null) {
      return ParseRecurrenceRuleResult(null, null)
    }

    val endRepeat = if (endRepeatValue != null) {
      val sdf = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US)
      sdf.timeZone = TimeZone.getTimeZone("UTC")
      val endDate = sdf.parse(endRepeatValue)
      SimpleDateFormat("yyyy-MM-dd", Locale.US).format(endDate!!)
    } else null
    return ParseRecurrenceRuleResult(frequency, endRepeat)
  }
}
