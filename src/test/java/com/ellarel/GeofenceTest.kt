/*
 * Exercises the geofence check-out flow under Robolectric against the in-process AltimeterServer.
 * A GPS check-in on the Service Hours page registers one geofence whose request id is the check-in
 * id. Moving the shadow location out of the fence posts a warning and schedules a grace alarm, and
 * either that alarm or a disabled GPS provider then checks the user out. Each move hands the
 * intent of the new GeofenceBroadcastReceiver broadcast to the transition service by hand, and
 * results are read back from the shadow alarm and notification managers and from the server's
 * check-in records.
 */
package com.ellarel

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.widget.Button
import com.ellarel.api.AltimeterApi
import com.ellarel.receivers.AlarmBroadcastReceiver
import com.ellarel.services.GeofenceBroadcastReceiver
import com.ellarel.services.GeofenceTransitionsJobIntentService
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBroadcastPendingResult
import server.AltimeterServer

@RunWith(RobolectricTestRunner::class)
class GeofenceTest {
    /**
     * Custom getters run on every access, so each read asks the application that is current at
     * that moment for its system service; nothing is captured when the test class is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val lm get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun setUp() = freshStart()

    @Test
    fun leavingACheckedInEventWarnsThenChecksOutByGpsWhenTheGraceAlarmFires() {
        val id = checkInToDowntownCleanup()
        assertEquals("Please do not reboot your device or enter airplane mode as doing so may invalidate your checkin.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        moveTo(39.7492) // about 1.1 km north: out of the 200 m fence
        val alarm = alarms.peekNextScheduledAlarm()!!
        val notification = shadowOf(notifications).allNotifications.single()
        val warning = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
        assertTrue(warning, warning.startsWith("You have left the area of Downtown Cleanup. An automatic checkout will occur in 5 minutes."))
        // Five minutes is 300_000 ms. The 10 s slack below that covers the time spent between
        // scheduling the alarm and this check.
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 290_000L..300_000L)

        moveTo(39.7392) // back inside
        // Re-entering the fence must cancel the pending alarm and clear the warning; the alarm
        // read above must not be reused after this point.
        assertNull(alarms.peekNextScheduledAlarm())
        assertEquals(0, shadowOf(notifications).allNotifications.size)

        moveTo(39.7492)
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        // Dropping the fence is the last visible step of a checkout, so the checks below wait for
        // it.
        idleUntil { GeofencingClient.registeredRequestIds().isEmpty() }
        assertEquals("Checked out from Downtown Cleanup.", notificationText())
        assertEquals("GPS", AltimeterServer.checkinsOf("member").single { it.id == id }.checkOutType)
        // the broadcast was held open until the checkout was done
        val receiver = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<AlarmBroadcastReceiver>().single()
        // wentAsync means the receiver called goAsync.
        assertTrue(shadowOf(receiver).wentAsync())
        // A finished pending-result future means the receiver called finish only after the
        // asynchronous checkout completed.
        assertTrue(Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult).future.isDone)
    }

    @Test
    fun graceAlarmOnlyDropsTheFenceOfAClosedCheckinAndNotifiesAFailure() {
        val id = checkInToDowntownCleanup()
        val alarm = Intent(app, AlarmBroadcastReceiver::class.java).putExtra("CheckinId", id)

        // A wrong token makes the server refuse the checkout. The fence must then stay registered
        // so that a later alarm can retry.
        AltimeterServer.setToken("member", "x")
        app.sendBroadcast(alarm)
        idleUntil { notificationText() == "Checkout Failed. Try again later." }
        // Request ids are strings, so the id is compared as text, for example 7 as "7".
        assertEquals(setOf("$id"), GeofencingClient.registeredRequestIds())

        AltimeterServer.setToken("member", "member-token")
        notifications.cancelAll()
        // Closing the check-in directly through the API sets up the second case: the alarm finds
        // it already closed.
        AltimeterApi.instance!!.postCheckout(id, "MANUAL").blockingFirst() // checked out elsewhere
        app.sendBroadcast(alarm)
        idleUntil { GeofencingClient.registeredRequestIds().isEmpty() }
        // No notification is expected and the type stays MANUAL, so the alarm only removed the
        // fence and did not check out again.
        assertEquals(0, shadowOf(notifications).allNotifications.size)
        assertEquals("MANUAL", AltimeterServer.checkinsOf("member").single { it.id == id }.checkOutType)
    }

    @Test
    fun losingLocationChecksTheFencedCheckinOutAsDodge() {
        val id = checkInToDowntownCleanup()
        // With GPS off, the next geofence broadcast carries an error instead of a transition, and
        // that error leads to the DODGE checkout.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        runTransitionJob()
        idleUntil { shadowOf(notifications).allNotifications.isNotEmpty() }
        assertEquals("An automatic checkout occurred", notificationText())
        assertEquals("DODGE", AltimeterServer.checkinsOf("member").single { it.id == id }.checkOutType)
        assertTrue(GeofencingClient.registeredRequestIds().isEmpty())
        // an error event may name no geofence: there is nothing to check out
        handle(Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE))
    }

    /** Checks in by GPS at event 1's point from the Service Hours page; returns the new check-in's id. */
    private fun checkInToDowntownCleanup(): Int {
        val page = openDashboard().meterPage(0)
        page.offerAt(39.7392, -104.9903, "Downtown Cleanup")
        page.findViewById<Button>(R.id.check_in_or_out_button).performClick()
        idleUntil { GeofencingClient.registeredRequestIds().isNotEmpty() }
        // single() fails the test unless exactly one fence was added for the check-in.
        val id = GeofencingClient.registeredRequestIds().single().toInt()
        // A null checkOutType means the check-in is still open on the server.
        assertEquals(null, AltimeterServer.checkinsOf("member").single { it.id == id }.checkOutType)
        return id
    }

    /** Moves the device north or south of event 1's point and runs the transition job the geofence broadcast enqueued. */
    private fun moveTo(latitude: Double) {
        moveTo(latitude, -104.9903)
        runTransitionJob()
    }

    /** Robolectric drops JobIntentService work: run the job for the geofence broadcast as the scheduler would. */
    private fun runTransitionJob() {
        // Counting the broadcasts first means that only those sent after this point are searched,
        // so a job from an earlier move is never run twice.
        val before = shadowOf(app).broadcastIntents.size
        idleUntil { shadowOf(app).broadcastIntents.drop(before).any { it.component?.className == GeofenceBroadcastReceiver::class.java.name } }
        // last picks the newest matching broadcast if more than one arrived while idling.
        handle(shadowOf(app).broadcastIntents.drop(before).last { it.component?.className == GeofenceBroadcastReceiver::class.java.name })
    }

    private fun handle(intent: Intent) {
        // create() gives a service in the created state, as the scheduler would have before
        // handing it work.
        val service = Robolectric.buildService(GeofenceTransitionsJobIntentService::class.java).create().get()
        // onHandleWork is protected, so it is called through reflection after its access check is
        // lifted.
        GeofenceTransitionsJobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
                .apply { isAccessible = true }.invoke(service, intent)
        // Work that the service posted to the main thread, such as notifications, runs only once
        // the main looper is idled.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Yields null when there are zero or several notifications, so a comparison against a string
     * fails in either case.
     */
    private fun notificationText() =
            shadowOf(notifications).allNotifications.singleOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
}
