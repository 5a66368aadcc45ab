/*
 * Covers the proctor screens of MainActivity against the in-process AltimeterServer. The beacons
 * tab lists running events, the event screen starts and stops BLE advertising through a scheduled
 * executor, and the checkouts tab lists check-ins and checks one out. Private framework state is
 * reached by reflection: the Conductor router to find the top controller, its executor to inspect
 * the schedule, and the SwipeRefreshLayout listener to simulate a pull.
 * AltimeterServer.holdingAnswers delays responses so the tests can check what happens when answers
 * arrive late or overlap.
 */
package com.ellarel

import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.bluelinelabs.conductor.Router
import com.ellarel.activities.MainActivity
import com.ellarel.api.AltimeterApi
import com.ellarel.controllers.EventBeaconController
import com.ellarel.views.EventView
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import server.AltimeterServer
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Each test starts from freshStart with the BLE system feature turned on, then signs in, by
 * default as "proctor".
 */
@RunWith(RobolectricTestRunner::class)
class ProctorTest {
    /**
     * A getter, so the default adapter's shadow advertiser is looked up again on every access.
     */
    private val advertiser get() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser)

    @Before
    fun setUp() {
        freshStart()
        // Without the BLE feature flag the beacon screens would see no LE support on the
        // Robolectric device.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    }

    /**
     * The proctor screen counts as open once its checkout list view is attached.
     */
    private fun openProctor(username: String = "proctor"): MainActivity {
        val main = openDashboard(username)
        shadowOf(main).clickMenuItem(R.id.menu_proctor)
        // Until the proctor screen is pushed, findViewById returns null here.
        idleUntil { main.findViewById<View>(R.id.checkout_recycler) != null }
        return main
    }

    /** The screen on top of the router: the last view in the controller container. */
    private fun MainActivity.top(): View = findViewById<ViewGroup>(R.id.controller_container).let { it.getChildAt(it.childCount - 1) }

    /**
     * MainActivity keeps its router in a private field, so it is read reflectively. The last
     * backstack entry is the controller currently shown.
     */
    private fun MainActivity.topController() =
            (MainActivity::class.java.getDeclaredField("router").apply { isAccessible = true }.get(this) as Router).backstack.last().controller()

    /**
     * Rows are laid out asynchronously, so the test waits until the child at index exists before
     * clicking it; index 0 needs at least 1 child.
     */
    private fun RecyclerView.tapRow(index: Int) {
        idleUntil { childCount > index }
        getChildAt(index).performClick()
    }

    private fun pullToRefresh(swipe: SwipeRefreshLayout) {
        // The listener is private to SwipeRefreshLayout and is read reflectively.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(swipe) as SwipeRefreshLayout.OnRefreshListener
        // Setting isRefreshing alone does not call the listener, so the spinner is shown first, as
        // a drag would do, and the listener is then called directly.
        swipe.isRefreshing = true
        listener.onRefresh()
    }

    /** Waits while the answers that the server held back come in. */
    private fun answersArrive() {
        // The server's held answers have no completion signal the test can watch, so the test
        // idles for a fixed 1.5 s of wall-clock time.
        val end = System.currentTimeMillis() + 1500
        idleUntil { System.currentTimeMillis() > end }
    }

    @Test
    fun beaconsTabListsRunningEventsAndBroadcastsTheServersBeaconUntilStopped() {
        val main = openProctor()
        val recycler = main.findViewById<RecyclerView>(R.id.event_recycler)
        // Both counts are needed: the adapter may have data before any row view has been laid out.
        idleUntil { recycler.adapter!!.itemCount > 0 && recycler.childCount > 0 }
        // running events only: not the Proctored Seminar that starts later
        assertEquals(1, recycler.adapter!!.itemCount)
        assertTrue(visibleTexts(recycler).contains("Proctored Lab Session"))
        assertFalse(main.findViewById<View>(R.id.no_events_found).isShown)
        // a pull loads the list afresh from the server
        val shown = (recycler.getChildAt(0) as EventView).event
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.proctor_beacon_refresh_layout)
        pullToRefresh(swipe)
        // The identity check (!==) waits for a new event object, so a reload that returns equal
        // data still counts as a refresh.
        idleUntil { !swipe.isRefreshing && (recycler.getChildAt(0) as EventView).event !== shown }
        assertEquals(10, (recycler.getChildAt(0) as EventView).event!!.eventId)

        recycler.tapRow(0)
        idleUntil { main.findViewById<View>(R.id.toggle_beacon) != null }
        assertEquals(listOf("Proctored Lab Session", "The beacon is off.", "Start"), visibleTexts(main.top()))

        main.findViewById<Button>(R.id.toggle_beacon).performClick()
        idleUntil { advertiser.lastAdvertisingData != null }
        // Exactly one advertising request is active while the beacon is on.
        assertEquals(1, advertiser.advertisementRequestCount)
        assertEquals(listOf("Proctored Lab Session", "The beacon is broadcasting.", "Stop"), visibleTexts(main.top()))
        // The advertised bytes are read in order: a 2-byte prefix, a UUID made from two longs,
        // then major and minor as 2 bytes each.
        val frame = ByteBuffer.wrap(advertiser.lastAdvertisingData!!.manufacturerSpecificData[0x004C])
        assertEquals(0x0215, frame.short.toInt())
        assertEquals(UUID.fromString("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"), UUID(frame.long, frame.long))
        // getShort is signed, so the mask turns it into the unsigned value; a raw -1 becomes
        // 65535.
        val major = frame.short.toInt() and 0xFFFF
        val minor = frame.short.toInt() and 0xFFFF
        // The server must resolve the advertised major and minor back to event 10, which ties the
        // broadcast to that event.
        assertEquals(10, AltimeterApi.instance!!.lookupBeacon(major, minor).blockingFirst().event!!.eventId)
        // the next beacon is due in 30 s
        val schedule = EventBeaconController::class.java.getDeclaredField("executor").apply { isAccessible = true }
                .get(main.topController()) as ScheduledThreadPoolExecutor
        // Exactly one pending task means only the next beacon is scheduled.
        val next = schedule.queue.single() as ScheduledFuture<*>
        assertTrue(next.getDelay(TimeUnit.SECONDS) in 1..30)

        main.findViewById<Button>(R.id.toggle_beacon).performClick()
        assertEquals(listOf("Proctored Lab Session", "The beacon is off.", "Start"), visibleTexts(main.top()))
        // Stopping must end the advertisement and shut down the executor, so no further beacon is
        // scheduled.
        assertEquals(0, advertiser.advertisementRequestCount)
        assertTrue(schedule.isShutdown)
    }

    @Test
    fun aBeaconTheServerRefusesClosesTheScreenWithAToast() {
        val main = openProctor()
        // Proctored Seminar has not started, so the server gives it no beacon.
        val seminar = AltimeterApi.instance!!.getProctorEvents(2, false).blockingFirst().single { it.eventId == 11 }
        main.goToEventBeaconController(seminar)
        idleUntil { main.findViewById<View>(R.id.toggle_beacon) != null }
        main.findViewById<Button>(R.id.toggle_beacon).performClick()
        // The screen counts as closed once its toggle button is detached; the event list must then
        // be back on top.
        idleUntil { main.findViewById<View>(R.id.toggle_beacon) == null }
        assertEquals("The event checkin window has closed.", ShadowToast.getTextOfLatestToast())
        assertNull(advertiser.lastAdvertisingData)
        assertTrue(main.findViewById<View>(R.id.event_recycler) != null)
    }

    @Test
    fun answersThatArriveAfterTheProctorLeftChangeNothing() {
        val main = openProctor()
        main.findViewById<RecyclerView>(R.id.event_recycler).tapRow(0)
        idleUntil { main.findViewById<View>(R.id.toggle_beacon) != null }
        val schedule = EventBeaconController::class.java.getDeclaredField("executor").apply { isAccessible = true }
                .get(main.topController()) as ScheduledThreadPoolExecutor
        // an error that reaches no handler would crash the app
        val crashes = mutableListOf<Throwable>()
        // The handler collects every error that RxJava would otherwise send to the
        // uncaught-exception path.
        RxJavaPlugins.setErrorHandler { crashes += it }
        AltimeterServer.holdingAnswers {
            main.findViewById<Button>(R.id.toggle_beacon).performClick()
            // the first beacon has been asked for
            idleUntil { (schedule.queue.singleOrNull() as ScheduledFuture<*>?)?.getDelay(TimeUnit.SECONDS) ?: 0 > 1 }
            main.onBackPressed()
            idleUntil { main.findViewById<View>(R.id.event_recycler) != null }
            shadowOf(main).clickMenuItem(R.id.menu_dashboard)
            idleUntil { main.findViewById<View>(R.id.event_recycler) == null }
        }
        answersArrive()
        RxJavaPlugins.reset()
        // The handler is reset before this assertion so a failure here does not leave it installed
        // for other tests.
        assertEquals(listOf<Throwable>(), crashes)
        assertNull(advertiser.lastAdvertisingData)
    }

    @Test
    fun aPullLoadsTheCheckoutsAfresh() {
        val main = openProctor()
        val recycler = main.findViewById<RecyclerView>(R.id.checkout_recycler)
        idleUntil { recycler.adapter!!.itemCount == 1 }
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.proctor_checkout_refresh_layout)
        // Two pulls while answers are held give two overlapping loads of the checkout list.
        AltimeterServer.holdingAnswers { repeat(2) { pullToRefresh(swipe) } }
        answersArrive()
        // One row after both loads finish means the second answer replaced the list and did not
        // add to it.
        assertEquals(1, recycler.adapter!!.itemCount)

        // the lab session is over, and the seminar has no check-ins
        AltimeterServer.endEvent(10)
        pullToRefresh(swipe)
        // Once event 10 has ended, the refreshed list empties.
        idleUntil { recycler.adapter!!.itemCount == 0 }
    }

    @Test
    fun checkoutsTabListsTheCheckinsOfProctoredEventsAndChecksOneOut() {
        val main = openProctor()
        val recycler = main.findViewById<RecyclerView>(R.id.checkout_recycler)
        idleUntil { recycler.adapter!!.itemCount == 1 }
        idleUntil { recycler.childCount == 1 }
        // The row shows the name fields, then "None" as the checkout type of an open check-in,
        // then the event.
        assertEquals(listOf("Stella", "Student", "None", "Proctored Lab Session"), visibleTexts(recycler.getChildAt(0)))

        recycler.tapRow(0)
        idleUntil { main.findViewById<View>(R.id.checkout_user_button) != null }
        val checkin = AltimeterServer.checkinsOf("student").single { it.id == 105 }
        // A 12-hour clock with an AM/PM marker in the US locale, the format the detail screen is
        // expected to show.
        val hhmm = SimpleDateFormat("hh:mm aa", Locale.US)
        // Server times are in seconds, so they are multiplied by 1000 for Date; for example 1000 s
        // becomes 1_000_000 ms.
        assertEquals(listOf("Stella", "Student", "Proctored Lab Session", hhmm.format(Date(checkin.checkinTime * 1000)), "N/A", "None", "Checkout"),
                visibleTexts(main.top()))

        val button = main.findViewById<Button>(R.id.checkout_user_button)
        button.performClick()
        // The disabled button marks the end of a successful checkout.
        idleUntil { !button.isEnabled }
        val out = AltimeterServer.checkinsOf("student").single { it.id == 105 }
        assertEquals("PROCTOR", out.checkOutType)
        assertEquals("PROCTOR", main.findViewById<TextView>(R.id.checkout_user_checkout_type).text.toString())
        assertEquals(hhmm.format(Date(out.checkoutTime!! * 1000)), main.findViewById<TextView>(R.id.checkout_user_checkout_time).text.toString())
    }

    @Test
    fun aCheckoutTheServerRefusesShowsTheFailureDialog() {
        val main = openProctor()
        val recycler = main.findViewById<RecyclerView>(R.id.checkout_recycler)
        recycler.tapRow(0)
        idleUntil { main.findViewById<View>(R.id.checkout_user_button) != null }
        // checked out elsewhere meanwhile
        AltimeterApi.instance!!.postCheckout(105, "MANUAL").blockingFirst()
        main.findViewById<Button>(R.id.checkout_user_button).performClick()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Checkout failed. Please try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // After a refused checkout the screen still shows the old type.
        assertEquals("None", main.findViewById<TextView>(R.id.checkout_user_checkout_type).text.toString())
    }

    @Test
    fun aUserWithoutProctoredEventsSeesBothEmptyMessages() {
        val main = openProctor("member")
        // The member proctors no events, so both tabs show their empty view.
        idleUntil { main.findViewById<View>(R.id.no_events_found).isShown && main.findViewById<View>(R.id.no_checkins_to_proctor).isShown }
    }
}
