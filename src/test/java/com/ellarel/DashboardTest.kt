/*
 * Two Robolectric tests. The first checks that the dashboard shows one page per meter, with its
 * progress, pace text and arcs, and that a refresh shows check-ins posted on the server. The
 * second checks how Customer and Meter turn hex strings into colours: a blank value gives 0, and a
 * malformed one gives 0 for itself and for the colours checked after it.
 */
package com.ellarel

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.widget.ImageView
import com.ellarel.api.AltimeterApi
import com.ellarel.api.models.CheckinDevice
import com.ellarel.api.models.CheckinEvent
import com.ellarel.api.models.Customer
import com.ellarel.api.models.Meter
import com.triggertrap.seekarc.SeekArc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @Before
    fun setUp() = freshStart()

    @Test
    fun theDashboardShowsAPagePerMeterAndRefreshesFromTheServer() {
        val main = openDashboard()
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        // The titles come from the pager's adapter in page order, one per meter.
        assertEquals(listOf("Service Hours", "Campus Events"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it) })
        val first = main.meterPage(0)
        idleUntil { first.findViewById<ImageView>(R.id.customer_logo).drawable is BitmapDrawable }
        // Lets the main looper's clock run two seconds before the page's values are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("3/10", first.text(R.id.text_view_progress))
        assertEquals("2 behind pace!", first.text(R.id.text_view_status))
        // The two arcs hold 3000 and 5000 for the first meter at 3 of 10.
        assertEquals(3000, first.findViewById<SeekArc>(R.id.progress_circle).progress)
        assertEquals(5000, first.findViewById<SeekArc>(R.id.red_bad_circle).progress)
        assertEquals("6/8", main.meterPage(1).text(R.id.text_view_progress))
        assertEquals("2 ahead of pace!", main.meterPage(1).text(R.id.text_view_status))

        // Check-ins counted on the server show after a pull to refresh.
        val device = CheckinDevice.currentInfo(main)
        // Two GPS check-ins on event 1 are posted through the API; after a refresh the first meter
        // goes from 3/10 to 5/10 and its status to on pace.
        repeat(2) {
            AltimeterApi.instance!!.checkinToEvent(CheckinEvent(1, 1, System.currentTimeMillis() / 1000, 39.7392, -104.9903, null, null, "GPS", device)).blockingFirst()
        }
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.main_swipe_container)
        // The listener field is private, so it is read by reflection, and onRefresh is called as a
        // pull would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleUntil { first.text(R.id.text_view_progress) == "5/10" }
        assertEquals("Right on pace!", first.text(R.id.text_view_status))
    }


    @Test
    fun coloursSkipBlankValuesAndKeepThoseParsedBeforeAMalformedOne() {
        val customer = Customer().apply { primaryTextColor = "3F51B5"; primaryColor = " "; accentColor = "ZZZZZZ"; darkAccentColor = "FF4081" }
        assertEquals(Color.parseColor("#3F51B5"), customer.color.primaryTextColor)
        // A blank string gives 0. The malformed accent colour also makes the dark accent colour,
        // parsed after it, come out as 0, while the text colour parsed before it keeps its value.
        assertEquals(0, customer.color.primaryColor)
        assertEquals(0, customer.color.darkAccentColor)
        val meter = Meter().apply { meterPrimaryColor = "1E88E5"; meterSecondaryColor = ""; paceBehindColor = "nothex"; paceAheadColor = "43A047" }
        assertEquals(Color.parseColor("#1E88E5"), meter.color.meterPrimaryColor)
        assertEquals(0, meter.color.meterSecondaryColor)
        // paceAheadColor is valid hex but comes after the malformed paceBehindColor, so it too is
        // 0.
        assertEquals(0, meter.color.paceAheadColor)
        // a hex of another length than six or eight digits is malformed too
        assertEquals(Color.parseColor("#3F51B5"), Customer().apply { primaryTextColor = "3F51B5"; primaryColor = "FFF" }.color.primaryTextColor)
        // Three hex digits are malformed for meters too; the primary colour parsed before them is
        // kept.
        assertEquals(Color.parseColor("#1E88E5"), Meter().apply { meterPrimaryColor = "1E88E5"; meterSecondaryColor = "FFF" }.color.meterPrimaryColor)
    }
}
