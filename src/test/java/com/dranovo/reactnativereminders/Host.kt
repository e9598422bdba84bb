package com.dranovo.reactnativereminders

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import com.dranovo.reactnativereminders.host.CalendarProvider
import com.dranovo.reactnativereminders.host.HostActivity
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// What a React Native app does around the module, under Robolectric: the phone's calendars, the
// activity, the package loaded on the application's context, and a promise for each call.
class Host {
  val application = RuntimeEnvironment.getApplication()
  val activity: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
  val reactContext = ReactApplicationContext(application)
  val module: RemindersModule

  init {
    Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
    addCalendar("me@example.com", "com.google", "Personal")
    addCalendar("Local", CalendarContract.ACCOUNT_TYPE_LOCAL, "Birthdays")
    reactContext.onHostResume(activity)
    module = RemindersPackage().createNativeModules(reactContext).single { it.name == "Reminders" } as RemindersModule
  }

  // A calendar as the phone's accounts would put it in the provider
  private fun addCalendar(account: String, accountType: String, name: String) {
    application.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
      put(CalendarContract.Calendars.ACCOUNT_NAME, account)
      put(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
      put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name)
    })
  }

  // What the promise of one call settled with: "resolve" or "reject" and its value, or null while it waits
  class Outcome {
    var settled: String? = null
    var value: Any? = null
    val promise: Promise = PromiseImpl(Callback { settle("resolve", it) }, Callback { settle("reject", it) })

    private fun settle(how: String, args: Array<out Any?>) {
      settled = how
      value = args.firstOrNull()
    }

    override fun toString() = "$settled $value"
  }

  fun call(method: (Promise) -> Unit) = Outcome().also { method(it.promise) }

  // The user answers the permission dialog that the activity started; the answer comes back through the activity
  fun answerPermissionRequest(grant: Boolean) {
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    val permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    if (grant) shadowOf(application).grantPermissions(*permissions)
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    val answer = Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
  }
}
