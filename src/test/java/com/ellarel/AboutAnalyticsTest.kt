package com.ellarel

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.webkit.WebView
import com.bluelinelabs.conductor.support.ControllerPagerAdapter
import com.ellarel.activities.MainActivity
import com.ellarel.api.models.Customer
import com.ellarel.controllers.MeterController
import com.vicpin.krealmextensions.queryFirst
import android.support.v4.view.ViewPager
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
    private val lm get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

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
        val page = activity.assets.open(url.removePrefix("file:///android_asset/")).bufferedReader().use { it.readText() }
        assertTrue(page.contains("Open source licences"))
    }

    @Test
    fun unknownBeaconRefusedCheckinAndApiErrorReachAnalytics() {
        // Notifiers of earlier tests' dashboards stay on the process-wide BeaconManager.
        BeaconManager.getInstanceForApplication(app).removeAllRangeNotifiers()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val activity = openDashboard()

        // an unknown beacon of the customer's region is ranged: the lookup 404s
        val uuid = Customer().queryFirst()!!.uuid!!
        val beacon = Beacon.Builder().setId1(uuid).setId2("100").setId3("201")
                .setManufacturer(0x004c).setTxPower(-59).setRssi(-60).build()
        val region = Region("altimeter", Identifier.parse(uuid), null, null)
        BeaconManager.getInstanceForApplication(app).rangingNotifiers.forEach { it.didRangeBeaconsInRegion(listOf(beacon), region) }
        idleUntil { analytics().any { it.startsWith("logEvent failed_beacon") } }

        // the GPS offer at event 1's point, refused by the server
        val meter1 = meterPage(activity, 1)
        meter1.view!!.offerAt(39.7392, -104.9903, "Downtown Cleanup")
        AltimeterServer.setToken("member", "x")
        meter1.checkInOrOutButton.performClick()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message } == "Failed to submit checkin, please try again." }

        // two screens opened with the revoked token: the first answer signs out, the second is an app error
        Robolectric.buildActivity(MainActivity::class.java).create()
        Robolectric.buildActivity(MainActivity::class.java).create()
        idleUntil { analytics().any { it.startsWith("logEvent app_error") } }

        assertEquals(listOf(
                "logEvent failed_beacon {major_minor=100/201}",
                "logEvent failed_checkin {event_id=1}",
                "logEvent app_error {exception=server.ApiException path: /api/customer}"), analytics())
    }


    private fun analytics() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    private fun meterPage(activity: MainActivity, meterId: Int): MeterController {
        val adapter = activity.findViewById<ViewPager>(R.id.view_pager).adapter as ControllerPagerAdapter
        return (0 until adapter.count).map { adapter.getController(it) as MeterController }.first { it.meterId == meterId }
    }
}
