package com.ellarel

import android.Manifest
import android.os.Looper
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

/** Starts the server stand-in afresh and empties what the app keeps between runs in this JVM. */
fun freshStart() {
    AltimeterServer.start()
    Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.deleteAll() } }
    com.ellarel.api.AltimeterApi.instance = null
    // the expiry dialog of an earlier test must not count as showing
    com.ellarel.api.AltimeterApi::class.java.getDeclaredField("alert").apply { isAccessible = true }.set(null, null)
    // a new BeaconManager, without the range notifiers of earlier tests' dashboards
    org.altbeacon.beacon.BeaconManager::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
}

/** Runs the main looper until the condition holds, as the app's network answers arrive. */
fun idleUntil(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/** The texts that show on screen, top to bottom (an empty field shows its hint). */
fun visibleTexts(root: View): List<String> {
    val found = mutableListOf<Triple<Int, Int, String>>()
    fun walk(view: View) {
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
    return found.sortedWith(compareBy({ it.first }, { it.second })).map { it.third }
}

/** The state a signed-in user is in: the stored profile, and location access granted. */
fun signedIn(username: String = "member") {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    Profile(username, "$username-token", AltimeterServer.API_URL).writeToPrefs(app)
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
    first.pause().stop().destroy()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}
