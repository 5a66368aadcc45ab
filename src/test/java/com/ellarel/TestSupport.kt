package com.ellarel

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ellarel.activities.MainActivity
import com.ellarel.api.AltimeterApi
import com.ellarel.api.models.Customer
import com.ellarel.api.models.Meter
import com.ellarel.api.models.Profile
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.queryFirst
import io.realm.Realm
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.AltimeterServer
import java.time.Duration

/** Starts the server stand-in afresh and empties what the app keeps between runs in this JVM. */
fun freshStart() {
    AltimeterServer.start()
    // Realm writes must run inside a transaction; use closes this instance once the wipe commits.
    Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.deleteAll() } }
    AltimeterApi.instance = null
    // the expiry dialog of an earlier test must not count as showing
    AltimeterApi::class.java.getDeclaredField("alert").apply { isAccessible = true }.set(null, null)
    // a new BeaconManager, without the range notifiers of earlier tests' dashboards
    org.altbeacon.beacon.BeaconManager::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
}

/**
 * Runs the main looper, a frame at a time as the screen would (layout and animations run on
 * frames), until the condition holds, as the app's network answers arrive.
 */
fun idleUntil(seconds: Int = 10, condition: () -> Boolean) {
    // The default 10 gives a deadline 10,000 ms of wall time from now.
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        // 16 ms is about one frame at 60 frames a second, on the looper's simulated clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        if (condition()) return
        // This is checked after the condition, so a condition that turns true on the last pass
        // still returns.
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        // Real time passes for work off the main thread, which the looper's simulated clock does
        // not advance.
        Thread.sleep(20)
    }
}

/** The texts that show on screen, top to bottom (an empty field shows its hint). */
fun visibleTexts(root: View): List<String> {
    val found = mutableListOf<Triple<Int, Int, String>>()
    fun walk(view: View) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown) return
        if (view is TextView) {
            val text = if (view.text.isNullOrEmpty() && view is EditText) view.hint else view.text
            if (!text.isNullOrBlank()) {
                val at = IntArray(2).also { view.getLocationOnScreen(it) }
                found += Triple(at[1], at[0], text.toString())
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(root)
    // Row first, then column: (y 100, x 20) comes before (100, 300), which comes before (140, 0).
    // The sort is stable, so equal positions keep tree order.
    return found.sortedWith(compareBy({ it.first }, { it.second })).map { it.third }
}

/** The page of the dashboard's pager at this position. */
fun MainActivity.meterPage(position: Int): View = findViewById<ViewPager>(R.id.view_pager).getChildAt(position)

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun View.sheetState() = BottomSheetBehavior.from(findViewById<View>(R.id.bottom_sheet)).state

fun View.offers(action: String) = sheetState() != BottomSheetBehavior.STATE_HIDDEN && text(R.id.check_in_or_out_button) == action

/** The device reports this position, as its GPS would. */
fun moveTo(latitude: Double, longitude: Double) {
    val app = RuntimeEnvironment.getApplication()
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; accuracy = 5f; time = System.currentTimeMillis()
    }
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
}

/**
 * Stays at this point, reporting it every second as a device's GPS does, until this meter page has
 * offered the action (a check-in, or a check-out) for the named event for half a second.
 */
fun View.offerAt(latitude: Double, longitude: Double, eventName: String, action: String = "Check In") {
    // since stays 0 while the action is not offered. reported starts at 0, so the first pass
    // reports at once.
    var since = 0L
    var reported = 0L
    idleUntil(30) {
        // Each fix reaches a page twice (from the dashboard and from its own subscription), so
        // answers may race, e.g. to close the same ended check-in; a later fix settles them.
        if (System.currentTimeMillis() - reported > 1000) moveTo(latitude, longitude).also { reported = System.currentTimeMillis() }
        val offered = offers(action) && text(R.id.event_name) == eventName
        if (!offered) since = 0L else if (since == 0L) since = System.currentTimeMillis()
        // If the action is offered from 2,000 ms on, this is true after 2,500 ms, unless a pass in
        // between loses the offer and resets since.
        offered && System.currentTimeMillis() - since > 500
    }
}

/** The state a signed-in user is in: the stored profile, and location access granted. */
fun signedIn(username: String = "member") {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    Profile(username, "$username-token", AltimeterServer.API_URL).writeToPrefs(app)
    // The profile is read back rather than reusing the one written above, so the API gets the
    // stored form. !! throws if nothing was stored.
    AltimeterApi.updateProfile(Profile.readFromPrefs(app)!!)
}

/**
 * Signs in and opens the dashboard twice, as the dashboard shows the meters that an earlier start
 * stored.
 */
fun openDashboard(username: String = "member"): MainActivity {
    signedIn(username)
    val first = Robolectric.buildActivity(MainActivity::class.java).setup()
    idleUntil { Meter().queryAll().size == 2 && Customer().queryFirst() != null }
    // The first activity is torn down before the second starts, so only one dashboard is live.
    first.pause().stop().destroy()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}
