/*
 * Robolectric tests of checking in and out against the server. They cover a GPS check-in followed
 * by a manual check-out with its geofence, and a beacon that is offered, withdrawn and checked in.
 * They also check that a beacon event takes the sheet from a GPS one and that open check-ins turn
 * the sheet to Check Out. Beacons reach the app through rangeBeacons and position through moveTo;
 * outcomes are read from the server's check-ins for "member" and from the meter page's sheet.
 */
package com.ellarel

import android.content.pm.PackageManager
import android.support.design.widget.BottomSheetBehavior
import android.widget.Button
import com.ellarel.api.AltimeterApi
import com.ellarel.api.models.CheckinDevice
import com.ellarel.api.models.CheckinEvent
import com.google.android.gms.location.GeofencingClient
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Region
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import server.AltimeterServer

@RunWith(RobolectricTestRunner::class)
class CheckinTest {
    /**
     * Every ranged beacon uses this uuid as its first identifier and "100" as its major; only the
     * minor varies.
     */
    private val uuid = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"

    @Before
    fun setUp() = freshStart()

    /**
     * Each call reports exactly the given beacons to every ranging notifier, so a call with no
     * minors reports none and withdraws what was ranged before.
     */
    private fun rangeBeacons(vararg minors: Int) {
        val beacons = minors.map { Beacon.Builder().setId1(uuid).setId2("100").setId3(it.toString()).setManufacturer(0x004C).setTxPower(-59).build() }
        BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).rangingNotifiers
                .forEach { it.didRangeBeaconsInRegion(beacons, Region(uuid, null, null, null)) }
    }

    @Test
    fun gpsCheckInAtTheRunningEventThenCheckOut() {
        val main = openDashboard()
        val page = main.meterPage(0)
        moveTo(0.0, 0.0)
        // The member's open check-in on an event that has ended is closed with TIME first.
        idleUntil { AltimeterServer.checkinsOf("member").first { it.id == 104 }.checkOutType == "TIME" }

        page.offerAt(39.7392, -104.9903, "Downtown Cleanup")
        assertTrue(page.text(R.id.event_time_and_location).endsWith(", Civic Center Park"))
        page.findViewById<Button>(R.id.check_in_or_out_button).performClick()
        page.offerAt(39.7392, -104.9903, "Downtown Cleanup", "Check Out")
        // The newest check-in on the server is the one just made; a null check-out type means it
        // is still open.
        val checkin = AltimeterServer.checkinsOf("member").last()
        assertEquals(listOf(1, "GPS", null), listOf(checkin.eventId, checkin.checkInType, checkin.checkOutType))
        // The geofence's request id is the check-in's id, and it is the only one registered; it is
        // gone after the check-out below.
        assertEquals(setOf(checkin.id.toString()), GeofencingClient.registeredRequestIds())
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("Please do not reboot"))

        page.findViewById<Button>(R.id.check_in_or_out_button).performClick()
        // A check-out from the button is recorded as MANUAL, after which the sheet hides.
        idleUntil { AltimeterServer.checkinsOf("member").last().checkOutType == "MANUAL" }
        idleUntil { page.sheetState() == BottomSheetBehavior.STATE_HIDDEN }
        assertTrue(GeofencingClient.registeredRequestIds().isEmpty())
    }

    @Test
    fun aRangedBeaconIsOfferedOnItsMetersPageWithdrawnWhenItGoesAndCheckedInAsBeacon() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val main = openDashboard()
        val page = main.meterPage(1)
        rangeBeacons(200)
        // Minor 200 belongs to the Guest Lecture, event 9, on the second meter's page.
        idleUntil { page.offers("Check In") }
        assertEquals("Guest Lecture", page.text(R.id.event_name))
        rangeBeacons()
        idleUntil { page.sheetState() == BottomSheetBehavior.STATE_HIDDEN }

        rangeBeacons(200)
        idleUntil { page.offers("Check In") }
        page.findViewById<Button>(R.id.check_in_or_out_button).performClick()
        // The check-in is for event 9 and has type BEACON.
        idleUntil { AltimeterServer.checkinsOf("member").last().eventId == 9 }
        assertEquals("BEACON", AltimeterServer.checkinsOf("member").last().checkInType)
    }

    /** Lets the answers to what the app asked arrive, where the test waits for nothing to change. */
    private fun settle() = repeat(10) { idleUntil { true }; Thread.sleep(100) }

    /**
     * Posts a check-in through the API without the UI and blocks until the answer arrives; the
     * major is 100 only when a minor is given, else null, and the time is in seconds.
     */
    private fun checkInOnTheServer(eventId: Int, type: String, latitude: Double?, longitude: Double?, minor: Int?) {
        val device = CheckinDevice.currentInfo(RuntimeEnvironment.getApplication())
        AltimeterApi.instance!!.checkinToEvent(CheckinEvent(1, eventId, System.currentTimeMillis() / 1000, latitude, longitude,
                minor?.let { 100 }, minor, type, device)).blockingFirst()
    }

    @Test
    fun aBeaconEventGoesBeforeTheGpsEventAndBeaconOnlyEventsAreNotOfferedByGps() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val page = openDashboard().meterPage(1)
        moveTo(40.0093, -105.2720) // at the Guest Lecture, which takes beacon check-ins only
        // Nothing should show here, so instead of waiting for a change the test lets the answers
        // arrive and then checks that the sheet is still hidden.
        settle()
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, page.sheetState())
        moveTo(40.5878, -105.0758)
        idleUntil { page.offers("Check In") && page.text(R.id.event_name) == "Attendance Roll Call" }
        rangeBeacons(200)
        // The ranged beacon's event replaces the GPS event on the same page.
        idleUntil { page.text(R.id.event_name) == "Guest Lecture" }
    }

    @Test
    fun openCheckInsTurnTheSheetToCheckOutAndHideTheirBeaconEvents() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        signedIn()
        // Both check-ins are posted before the dashboard opens, so they are already open when it
        // loads.
        checkInOnTheServer(1, "GPS", 39.7392, -104.9903, null)
        checkInOnTheServer(9, "BEACON", null, null, 200)
        val main = openDashboard()
        moveTo(0.0, 0.0)
        // At 0,0 the first page still offers Check Out for the open GPS check-in on event 1.
        idleUntil { main.meterPage(0).offers("Check Out") }
        assertEquals("Downtown Cleanup", main.meterPage(0).text(R.id.event_name))
        rangeBeacons(200)
        settle()
        // Beacon 200 is ranged again, but its event already has an open check-in, so the second
        // page's sheet stays hidden.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, main.meterPage(1).sheetState())
    }
}
