/*
 * Robolectric tests of the three event lists (Find Events, My Checkins and My Event Queue) and of
 * the event screen they open. The screen has Event Info and Event Map pages, action buttons and
 * the intents they start, an RSVP button and a distance line. The tests also check that the screen
 * comes back after the system kills and restores the activity. The helpers wait on the main looper
 * rather than assume timing: openList and list wait until the list has bound rows, row scrolls a
 * position into view and waits for its holder, and eventScreen searches the whole view tree for
 * the pager holding the info and map pages. Expected texts are built from events looked up in
 * Realm by id.
 */
package com.ellarel

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.support.design.widget.FloatingActionButton
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bluelinelabs.conductor.support.ControllerPagerAdapter
import com.ellarel.activities.MainActivity
import com.ellarel.api.models.Event
import com.ellarel.controllers.EventController
import com.ellarel.controllers.EventInfoController
import com.ellarel.controllers.EventMapController
import com.ellarel.views.EventView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.vicpin.krealmextensions.queryFirst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import server.AltimeterServer
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    @Before
    fun setUp() = freshStart()

    /**
     * Reads the stored event with this eventId from Realm; the !! fails the test when none is
     * stored.
     */
    private fun event(id: Int) = Event().queryFirst { it.equalTo("eventId", id) }!!
    /**
     * Seconds are multiplied by 1000 for Date's milliseconds, and Locale.US fixes the day and
     * month names; the default time zone applies.
     */
    private fun format(pattern: String, seconds: Long) = SimpleDateFormat(pattern, Locale.US).format(Date(seconds * 1000))

    /** Opens a screen from the options menu and returns its list once it has rows. */
    private fun MainActivity.openList(menuItem: Int): RecyclerView {
        shadowOf(this).clickMenuItem(menuItem)
        // list waits until the screen's rows are bound.
        return list()
    }

    private fun MainActivity.list(): RecyclerView {
        lateinit var list: RecyclerView
        idleUntil {
            frames()
            // Returns false while the list is not yet in the view tree. Both counts must be above
            // zero, because items can be in the adapter before layout adds any child.
            list = findViewById(R.id.find_events_list) ?: return@idleUntil false
            (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0
        }
        return list
    }

    /** Lets the main looper's clock run on, so layout passes and view animations happen. */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** The row at [position], scrolled into view as the user would. */
    private fun RecyclerView.row(position: Int): EventView {
        scrollToPosition(position)
        // The holder exists only after a layout pass that follows the scroll, so each try first
        // lets frames run.
        idleUntil { frames(); findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView as EventView
    }

    /**
     * Each row is scrolled into view in turn, so rows below the screen are read too.
     */
    private fun RecyclerView.names() = (0 until adapter!!.itemCount).map { row(it).text(R.id.event_name) }
    /**
     * A name that is not in the list gives index -1, for which no holder is ever found.
     */
    private fun RecyclerView.tap(name: String) = row(names().indexOf(name)).performClick()

    /** The event screen on top: its controller, with the "Event Info" and "Event Map" pages bound. */
    private fun MainActivity.eventScreen(): EventController {
        // Collects every ViewPager in the tree, depth first, this view included.
        fun pagers(v: View): List<ViewPager> =
                (if (v is ViewPager) listOf(v) else emptyList()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { pagers(g.getChildAt(it)) } } ?: emptyList())
        var adapter: ControllerPagerAdapter? = null
        idleUntil {
            frames()
            adapter = pagers(window.decorView).mapNotNull { it.adapter as? ControllerPagerAdapter }
                    .lastOrNull { it.getController(0) is EventInfoController && it.getController(1)?.view != null }
            adapter != null
        }
        assertEquals(listOf("Event Info", "Event Map"), (0..1).map { adapter!!.getPageTitle(it) })
        // The info page's parent controller is the event screen; the cast fails the test
        // otherwise.
        return adapter!!.getController(0)!!.parentController as EventController
    }

    private val EventController.info get() = (viewPager.adapter as ControllerPagerAdapter).getController(0) as EventInfoController
    private val EventController.map get() = (viewPager.adapter as ControllerPagerAdapter).getController(1) as EventMapController
    private fun EventMapController.googleMap(): GoogleMap {
        var map: GoogleMap? = null
        // The map is handed over in a callback, so the test waits until the callback has run.
        mapView.getMapAsync { map = it }
        idleUntil { map != null }
        return map!!
    }

    private fun MainActivity.started(click: View): Intent {
        click.performClick()
        // Returns the intent the click started, taken from the shadow's queue of started
        // activities.
        return shadowOf(this).nextStartedActivity
    }

    /** An intent's action and its data, decoded. */
    private fun MainActivity.viewed(click: View) = started(click).let { "${it.action} ${it.data!!.scheme}:${it.data!!.schemeSpecificPart}" }

    /**
     * The drawable resource the button's icon was made from, which tells the RSVP states apart.
     */
    private fun FloatingActionButton.icon() = shadowOf(drawable).createdFromResId

    @Test
    fun findEventsListsThePublicEventsNotYetStartedAndATapOpensTheEvent() {
        val activity = openDashboard()
        val rows = activity.openList(R.id.menu_find_events)
        assertEquals("Find Events", activity.supportActionBar!!.title)
        // Not the running (1, 9, 10, 13), ended (2, 12, 14, 15) or private (8) ones.
        assertEquals(listOf(3, 4, 5, 6, 7, 11).map { event(it).eventName }, rows.names())
        val concert = event(6)
        // Row 3 is Community Concert, event 6, the fourth entry of the expected list.
        val row = rows.row(3)
        // The week day, month, day and time are built from the stored start with the same
        // patterns, so the expected row follows the stored data.
        assertEquals(listOf(format("EE", concert.eventStart), format("MMM", concert.eventStart), format("d", concert.eventStart),
                "Community Concert", format("hh:mm aa", concert.eventStart) + ", Red Rocks Amphitheatre"),
                listOf(R.id.event_week_day, R.id.event_month, R.id.event_month_day, R.id.event_name, R.id.event_time_and_location).map { row.text(it) })

        rows.tap("Community Concert")
        assertEquals("Community Concert", activity.eventScreen().info.eventTitle.text.toString())
    }

    @Test
    fun eventScreenShowsInfoAndMapAndStartsTheContactShareAndNavigationIntents() {
        val activity = openDashboard()
        shadowOf(activity.application).grantPermissions(Manifest.permission.INTERNET)
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // About 40 m west of the Innovation Hub, about 0.4 miles from the Convention Center.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.7475; longitude = -104.9995 })
        val rows = activity.openList(R.id.menu_find_events)
        rows.tap("Leadership Workshop (1 of 3)")
        val screen = activity.eventScreen()
        val e = event(3)
        val time = "${format("hh:mm aa", e.eventStart)} - ${format("hh:mm aa", e.eventEnd)}"
        // The info page shows, top to bottom, the title, the date, the start-to-end time, the
        // description and the contact name.
        assertEquals(listOf("Leadership Workshop (1 of 3)", format("MMMM dd, yyyy", e.eventStart), time,
                "First session of the leadership series.", "Lena Park"), visibleTexts(screen.info.view!!))
        with(screen.info) {
            // This event has a URL, so its link is visible; Career Fair below has none.
            assertEquals(View.VISIBLE, eventLink.visibility)
            // viewed gives the action followed by the decoded scheme and part, so each expected
            // string stands for one button's intent.
            assertEquals("${Intent.ACTION_DIAL} tel:303-555-0103", activity.viewed(callButton))
            assertEquals("${Intent.ACTION_VIEW} sms:303-555-0103", activity.viewed(textButton))
            assertEquals("${Intent.ACTION_VIEW} mailto:lena.park@example.org", activity.viewed(emailButton))
            assertEquals("${Intent.ACTION_VIEW} https://example.org/events/leadership", activity.viewed(eventLink))
        }
        with(screen.map) {
            assertEquals("Innovation Hub", titleView.text.toString())
            assertEquals("1200 Larimer St\nSuite 300\nDenver, CO 80204", addressView.text.toString())
            val map = googleMap()
            // One marker, titled with the location, sits at its coordinates, and the camera
            // centres on the same point.
            assertEquals(listOf("Innovation Hub" to LatLng(39.7475, -104.999)), map.markers.map { it.title to it.position })
            assertEquals(LatLng(39.7475, -104.999), map.cameraPosition.target)
            assertEquals(View.VISIBLE, distanceWrapperView.visibility)
            // For this near point the distance is in feet, between 140 and 150; the text itself is
            // the failure message.
            assertTrue(distanceView.text.toString(), distanceView.text.matches(Regex("14\\d(\\.\\d+)? feet away")))
        }
        // The main button is clicked before its share and navigation buttons are used.
        screen.fab.performClick()
        val share = activity.started(screen.shareFab)
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "First session of the leadership series."),
                listOf(share.action, share.type, share.getStringExtra(Intent.EXTRA_TEXT)))
        // Navigation asks for the location's coordinates.
        assertEquals("${Intent.ACTION_VIEW} google.navigation:q=39.7475,-104.999", activity.viewed(screen.navFab))

        // Career Fair has no URL: its link is hidden; it is farther than a tenth of a mile.
        activity.onBackPressed()
        // list waits again for the rows after going back.
        activity.list().tap("Career Fair")
        val fair = activity.eventScreen()
        assertEquals("Career Fair", fair.info.eventTitle.text.toString())
        assertEquals(View.INVISIBLE, fair.info.eventLink.visibility)
        // The distance is waited for here rather than read at once.
        idleUntil { fair.map.distanceWrapperView.visibility == View.VISIBLE }
        assertTrue(fair.map.distanceView.text.toString(), fair.map.distanceView.text.matches(Regex("0\\.\\d+ miles away")))
    }

    @Test
    fun theEventScreenComesBackWhenTheSystemRestoresTheKilledAppAndReleasesItsMap() {
        openDashboard()
        // A second activity is built and set up; the first one, which opened the dashboard, is
        // left as it was.
        val killed = Robolectric.buildActivity(MainActivity::class.java).setup()
        killed.get().openList(R.id.menu_find_events).tap("Career Fair")
        val map = killed.get().eventScreen().map
        map.googleMap()
        val mapView = map.mapView
        val state = Bundle()
        // The activity is paused, stopped, its state saved and then destroyed, as the system would
        // do; by then the map view must be released.
        killed.pause().stop().saveInstanceState(state).destroy()
        assertFalse(mapView.isCreated)

        // A new activity set up from the saved bundle brings back the event screen, with the same
        // event on its info and map pages.
        val restored = Robolectric.buildActivity(MainActivity::class.java).setup(state).get().eventScreen()
        assertEquals("Career Fair", restored.info.eventTitle.text.toString())
        assertEquals(event(7).location!!.title, restored.map.titleView.text.toString())
    }

    @Test
    fun rsvpButtonAddsAndRemovesTheEventOnTheServerAndOffersTheWholeSeries() {
        val activity = openDashboard()
        activity.openList(R.id.menu_find_events).tap("Career Fair")
        val fair = activity.eventScreen()
        // The date range icon marks an event without an RSVP, and the close icon one with an RSVP.
        assertEquals(R.drawable.ic_date_range_black_24dp, fair.rsvpFab.icon())
        fair.rsvpFab.performClick()
        idleUntil { fair.rsvpFab.icon() == R.drawable.ic_close_black_24dp }
        // The member already had RSVPs for events 3 and 6; Career Fair, event 7, is added at the
        // end.
        assertEquals(listOf(3, 6, 7), AltimeterServer.rsvpEventIds("member"))

        activity.onBackPressed()
        activity.list().tap("Leadership Workshop (2 of 3)")
        val workshop = activity.eventScreen()
        // For a recurring event the button opens a choice between this event and the whole series.
        fun choose(item: Int) {
            workshop.rsvpFab.performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals(listOf("This event", "All recurring events"), shadowOf(dialog).items.map { it.toString() })
            shadowOf(dialog).clickOnItem(item)
        }
        choose(0)
        idleUntil { workshop.rsvpFab.icon() == R.drawable.ic_close_black_24dp }
        // "This event" adds only event 4.
        assertEquals(listOf(3, 6, 7, 4), AltimeterServer.rsvpEventIds("member"))
        // Removing takes one click with no choice, and takes event 4 off again.
        workshop.rsvpFab.performClick()
        idleUntil { workshop.rsvpFab.icon() == R.drawable.ic_date_range_black_24dp }
        assertEquals(listOf(3, 6, 7), AltimeterServer.rsvpEventIds("member"))
        choose(1)
        idleUntil { AltimeterServer.rsvpEventIds("member").size == 5 && workshop.rsvpFab.icon() == R.drawable.ic_close_black_24dp }
        // "All recurring events" adds 4 and 5; the order they come back in is not fixed, hence the
        // sort.
        assertEquals(listOf(3, 4, 5, 6, 7), AltimeterServer.rsvpEventIds("member").sorted())
    }

    @Test
    fun myCheckinsListsTheStoredCheckinsNewestFirstAndOpensTheEventWithoutRsvp() {
        val activity = openDashboard()
        val rows = activity.openList(R.id.menu_checkins)
        assertEquals("My Checkins", activity.supportActionBar!!.title)
        // Check-ins 106, 104, 103, 101, 102 by time.
        assertEquals(listOf(13, 2, 12, 14, 15).map { event(it).eventName }, rows.names())
        rows.tap("Morning Study Hall")
        val screen = activity.eventScreen()
        assertEquals("Morning Study Hall", screen.info.eventTitle.text.toString())
        // Opened from the check-ins, the screen hides RSVP, so the main button animates the share
        // button but not the RSVP one.
        assertTrue(screen.hideRsvp)
        screen.fab.performClick()
        assertNotNull(screen.shareFab.animation)
        assertNull(screen.rsvpFab.animation)
    }

    @Test
    fun myEventQueueListsTheUpcomingRsvpdEventsAndFollowsRsvpChanges() {
        val activity = openDashboard()
        val rows = activity.openList(R.id.menu_event_queue)
        assertEquals("My Event Queue", activity.supportActionBar!!.title)
        // The RSVPs of events 3 and 6, neither of which has started yet.
        assertEquals(listOf("Leadership Workshop (1 of 3)", "Community Concert"), rows.names())

        rows.tap("Community Concert")
        val concert = activity.eventScreen()
        assertEquals(R.drawable.ic_close_black_24dp, concert.rsvpFab.icon())
        concert.rsvpFab.performClick()
        idleUntil { concert.rsvpFab.icon() == R.drawable.ic_date_range_black_24dp }
        activity.onBackPressed()
        // After the concert's RSVP is removed, going back shows the list without it.
        assertEquals(listOf("Leadership Workshop (1 of 3)"), activity.list().names())
    }

    @Test
    fun eventMapShowsNoDistanceWithoutAKnownLocationOrWithoutLocationAccess() {
        val activity = openDashboard()
        val app = activity.application
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        activity.openList(R.id.menu_find_events).tap("Career Fair")
        val fair = activity.eventScreen().map
        // With location access granted but no known location, the my-location layer is on and no
        // distance shows.
        assertTrue(fair.googleMap().isMyLocationEnabled)
        assertEquals(View.INVISIBLE, fair.distanceWrapperView.visibility)

        activity.onBackPressed()
        // Without location access, a known location still gives no distance, and the my-location
        // layer stays off.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.7475; longitude = -104.9995 })
        activity.list().tap("Community Concert")
        val concert = activity.eventScreen().map
        assertFalse(concert.googleMap().isMyLocationEnabled)
        assertEquals(View.INVISIBLE, concert.distanceWrapperView.visibility)
    }
}
