/*
 * Covers SplashActivity sign-in and the session handling that depends on the stored Profile. Valid
 * credentials write the username, token and base URL to shared preferences and start MainActivity,
 * and a later launch with a complete profile goes straight on and rebuilds AltimeterApi.
 * AltimeterApi.handleError treats a session that the server no longer accepts differently from
 * other HTTP errors: it wipes the Realm users and the profile and returns to SplashActivity. Other
 * HTTP errors only get a dialog and a log entry.
 */
package com.ellarel

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v4.view.ViewPager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.ellarel.activities.MainActivity
import com.ellarel.activities.SplashActivity
import com.ellarel.api.AltimeterApi
import com.ellarel.api.models.Profile
import com.ellarel.api.models.User
import com.vicpin.krealmextensions.queryAll
import org.altbeacon.beacon.BeaconManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import retrofit2.HttpException
import server.AltimeterServer

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Read through a getter, so each access returns the application that is current at that
     * moment.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = freshStart()

    /**
     * Launches the way the home screen would, with a MAIN/LAUNCHER intent; setup() takes the
     * activity through create, start and resume.
     */
    private fun launch(): SplashActivity {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
    }

    /**
     * Fills both fields and clicks at once; any network result arrives later and has to be waited
     * for.
     */
    private fun SplashActivity.signIn(username: String, token: String) {
        findViewById<EditText>(R.id.login_username).setText(username)
        findViewById<EditText>(R.id.login_token).setText(token)
        findViewById<Button>(R.id.login_button).performClick()
    }

    private fun SplashActivity.message() = findViewById<TextView>(R.id.login_message).text.toString()

    @Test
    fun launcherShowsTheSignInFormWithTheServersSites() {
        val activity = launch()
        idleUntil { (activity.findViewById<ListView>(R.id.login_sites).adapter?.count ?: 0) > 0 }
        val texts = visibleTexts(activity.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("Ellarel Demo University", "Ellarel Test College", "Username", "Access token", "Sign In")))
    }

    @Test
    fun signInRefusesEmptyFieldsAndWrongTokensThenStoresTheProfileAndOpensTheDashboard() {
        val activity = launch()
        idleUntil { (activity.findViewById<ListView>(R.id.login_sites).adapter?.count ?: 0) > 0 }
        // An empty field is caught before any request is made, so the message is checked without
        // idling.
        activity.signIn("member", "")
        assertEquals("Enter your username and access token.", activity.message())
        activity.signIn("member", "wrong")
        // The rejection comes back from the server asynchronously, so the test waits for a
        // non-empty message.
        idleUntil { activity.message().isNotEmpty() }
        assertTrue(activity.message().startsWith("Sign-in failed"))
        // A failed sign-in must store nothing and start nothing.
        assertNull(Profile.readFromPrefs(context))
        assertNull(shadowOf(activity).nextStartedActivity)

        // This feature flag is set before the successful sign-in so the dashboard can set up
        // beacon ranging.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        activity.signIn("member", "member-token")
        idleUntil { activity.isFinishing }
        // The stored base URL must be the test server's, since a later launch rebuilds the API
        // from it.
        assertEquals(Profile("member", "member-token", AltimeterServer.API_URL), Profile.readFromPrefs(context))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The first dashboard after signing in shows the meters and ranges for the customer's beacons.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The MainActivity is built from the intent that SplashActivity started.
        assertEquals("Dashboard", main.supportActionBar!!.title)
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(listOf("Service Hours", "Campus Events"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it) })
        // A ranging notifier registered on the shared BeaconManager shows that ranging was set up.
        assertTrue(BeaconManager.getInstanceForApplication(context).rangingNotifiers.isNotEmpty())

        // Starting again goes straight on, with the API rebuilt from the stored profile.
        AltimeterApi.instance = null
        // Clearing the API instance first proves that this launch rebuilds it from the stored
        // profile.
        val again = launch()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        // A real request through the rebuilt instance confirms it uses the stored token and URL.
        assertEquals("member", AltimeterApi.instance!!.getUser("member").blockingFirst().username)
    }

    @Test
    fun aStoredProfileNeedsAllThreeKeys() {
        // All three keys are written, then only baseUrl is removed, to show that any one missing
        // key makes readFromPrefs return null.
        Profile("member", "member-token", AltimeterServer.API_URL).writeToPrefs(context)
        context.getSharedPreferences(Profile.PREFS, 0).edit().remove("baseUrl").commit()
        assertNull(Profile.readFromPrefs(context))
        assertEquals(SplashActivity::class.java, launch().javaClass)
        // Each launch() builds a new activity, and neither one moves on to another activity.
        assertNull(shadowOf(launch()).nextStartedActivity)
    }

    /**
     * The dashboard counts as loaded once at least one User row exists in Realm.
     */
    private fun signedInMain(): MainActivity {
        signedIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { User().queryAll().isNotEmpty() }
        return main
    }

    @Test
    fun anExpiredSessionWipesTheDataAndTheProfileAndGoesBackToSignIn() {
        val main = signedInMain()
        AltimeterServer.setToken("member", "changed")
        // After the token changes, the next request fails with an HttpException, which is then
        // given to handleError.
        val error = runCatching { AltimeterApi.instance!!.listEvents().blockingFirst() }.exceptionOrNull() as HttpException
        // handleError is called directly, as the app would call it on a failed request.
        AltimeterApi.handleError(main, error)
        assertEquals("Your session has expired! Please login again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // Users, profile and the dashboard must all go, so that no data of the old session
        // survives.
        assertTrue(User().queryAll().isEmpty())
        assertNull(Profile.readFromPrefs(context))
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // A second 401 while the expiry dialog shows gets the plain error dialog.
        AltimeterApi.handleError(main, error)
        assertEquals("Sorry, an error has occurred!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // Shadow activities hand out each started intent only once, so null here means the second
        // error started no new activity.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun anotherHttpErrorShowsTheErrorDialogAndIsLogged() {
        val main = signedInMain()
        // Event 999 makes the server return an error other than an expired session.
        val error = runCatching { AltimeterApi.instance!!.getEvent(999).blockingFirst() }.exceptionOrNull() as HttpException
        AltimeterApi.handleError(main, error)
        assertEquals("Sorry, an error has occurred!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // A plain error keeps the session: the profile is still stored.
        assertNotNull(Profile.readFromPrefs(context))
        // The logged analytics event must carry both the error event name and the request path.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.contains("app_error") && it.msg.contains("/api/event/999") })
    }
}
