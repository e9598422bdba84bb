// Stand-in for the phone's calendar provider (authority CalendarContract.AUTHORITY), which Robolectric
// lacks: calendars, events and reminders in SQLite with the CalendarContract columns that RemindersModule
// reads and writes. Register it with Robolectric.setupContentProvider.
package com.dranovo.reactnativereminders.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract.Events

class CalendarProvider : ContentProvider() {
  private lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, calendar_displayName TEXT)")
    db.execSQL(
      "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, customAppUri TEXT, title TEXT, description TEXT, " +
        "dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER, rrule TEXT, eventTimezone TEXT, hasAlarm INTEGER)"
    )
    db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)")
    return true
  }

  // The table is the Uri's first path segment: calendars, events or reminders
  private fun table(uri: Uri) = uri.pathSegments[0]

  private fun byId(uri: Uri) = arrayOf(ContentUris.parseId(uri).toString())

  // Like the phone's provider, an event needs a start, and an end or a duration
  private fun checkEvent(uri: Uri, values: ContentValues?) {
    if (table(uri) != "events") return
    require(values?.getAsLong(Events.DTSTART) != null) { "DTSTART cannot be empty." }
    require(values?.getAsLong(Events.DTEND) != null || !values?.getAsString(Events.DURATION).isNullOrEmpty()) {
      "DTEND and DURATION cannot both be null for an event."
    }
  }

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
    db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    checkEvent(uri, values)
    return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values))
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
    checkEvent(uri, values)
    return db.update(table(uri), values, "_id = ?", byId(uri))
  }

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
    db.delete(table(uri), "_id = ?", byId(uri))

  override fun getType(uri: Uri): String? = null
}
