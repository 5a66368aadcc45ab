/*
 * Robolectric tests, each begun from freshStart. One opens About from the menu and checks that the
 * web view loads the bundled licence asset. The other drives three failures (an unknown beacon, a
 * refused check-in and a revoked token) and checks the entries they leave under the
 * FirebaseAnalytics log tag.
 */
package com.ellarel

import android.content.pm.PackageManager
import android.webkit.WebView
import android.widget.Button
import com.ellarel.activities.MainActivity
import com.ellarel.api.models.Customer
import com.vicpin.krealmextensions.queryFirst
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.Region
import org.junit.Assert.assertEquals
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
import server.AltimeterServer

@RunWith(RobolectricTestRunner::class)
class AboutAnalyticsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = freshStart()

    @Test
    fun aboutFromTheMenuShowsTheBundledLicencePage() {
        val activity = openDashboard()
        shadowOf(activity).clickMenuItem(R.id.menu_about)
        idleUntil { activity.findViewById<WebView>(R.id.webview) != null }

        assertEquals("About", activity.supportActionBar?.title)
        val url = shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl
        assertEquals("file:///android_asset/license.html", url)
        // Reads the same asset the web view was given, after stripping the file URL prefix, so the
        // assertion is on the bundled page's own text.
        val page = activity.assets.open(url.removePrefix("file:///android_asset/")).bufferedReader().use { it.readText() }
        assertTrue(page.contains("Open source licences"))
    }

    @Test
    fun unknownBeaconRefusedCheckinAndApiErrorReachAnalytics() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val activity = openDashboard()

        // an unknown beacon of the customer's region is ranged: the lookup 404s
        val uuid = Customer().queryFirst()!!.uuid!!
        val beacon = Beacon.Builder().setId1(uuid).setId2("100").setId3("201")
                .setManufacturer(0x004c).setTxPower(-59).setRssi(-60).build()
        val region = Region("altimeter", Identifier.parse(uuid), null, null)
        // Each ranging notifier is called directly with the one beacon, in place of a scan result.
        BeaconManager.getInstanceForApplication(app).rangingNotifiers.forEach { it.didRangeBeaconsInRegion(listOf(beacon), region) }
        idleUntil { analytics().any { it.startsWith("logEvent failed_beacon") } }

        // the GPS offer at event 1's point, refused by the server
        val meter1 = activity.meterPage(0)
        meter1.offerAt(39.7392, -104.9903, "Downtown Cleanup")
        // Changing the member's token on the server makes the check-in request that follows fail.
        AltimeterServer.setToken("member", "x")
        meter1.findViewById<Button>(R.id.check_in_or_out_button).performClick()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message } == "Failed to submit checkin, please try again." }

        // two screens opened with the revoked token: the first answer signs out, the second is an app error
        Robolectric.buildActivity(MainActivity::class.java).create()
        Robolectric.buildActivity(MainActivity::class.java).create()
        idleUntil { analytics().any { it.startsWith("logEvent app_error") } }

        // Exactly three entries, in this order: the refused check-in is logged as failed_checkin,
        // not as an app error, and the answer that signs out adds none.
        assertEquals(listOf(
                "logEvent failed_beacon {major_minor=100/201}",
                "logEvent failed_checkin {event_id=1}",
                "logEvent app_error {exception=server.ApiException path: /api/customer}"), analytics())
    }

    /**
     * The messages, in the order they were logged, of every entry under the FirebaseAnalytics tag.
     */
    private fun analytics() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

}
