/*
 * Handles geofence transition intents in the background. On exit it posts a warning and sets a
 * wake-up alarm that fires AlarmBroadcastReceiver with the check-in id after a five-minute grace
 * period. On entry it cancels that notification and alarm. When the event reports
 * GEOFENCE_NOT_AVAILABLE it posts a checkout to the API and notifies the user. The event name for
 * the exit message is fetched once through a blocking API call and cached, and the companion keeps
 * the latest instance so other code can call stopService on it.
 */
package com.ellarel.services

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.app.JobIntentService
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.ellarel.R
import com.ellarel.activities.SplashActivity
import com.ellarel.api.AltimeterApi
import com.ellarel.receivers.AlarmBroadcastReceiver
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GeofenceTransitionsJobIntentService : JobIntentService() {

    private lateinit var alarmManager: AlarmManager
    /**
     * 300000 ms; makeExitMessage divides by 60000, so the message says 5 minutes.
     */
    private val gracePeriod = 300000L // 5 mins in ms
    /**
     * Every notification uses this id, so each new one replaces the last, and the entry branch's
     * cancel removes whichever is showing.
     */
    private val GEOFENCE_EXIT_NOTIFICATION_ID = 1
    /**
     * One builder is shared by all notifications; sendNotification overwrites its text, tap
     * intent, large icon and style on each call.
     */
    private val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this, "Altimeter Checkouts Notifications")
            .setContentTitle("Altimeter")
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
    /**
     * One Intent is reused for every alarm; putExtra overwrites CheckinId, and because
     * PendingIntent matching ignores extras, the same request code 0 always yields the same
     * pending intent, so entry's cancel hits the alarm set on exit.
     */
    private val alarmIntent: Intent by lazy {
        Intent(this, AlarmBroadcastReceiver::class.java)
    }
    /**
     * Set once an exit schedules the alarm and cleared on entry; while true, further exits do not
     * reschedule, so the grace period is not pushed back.
     */
    private var alarmActive = false
    private var eventName: String? = null

    /**
     * JobIntentService runs this off the main thread, which is why the blocking name lookup below
     * is allowed.
     */
    override fun onHandleWork(intent: Intent) {
        alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        geofencingEvent?.let {
            val triggeringGeofences = geofencingEvent.triggeringGeofences
            if (geofencingEvent.hasError()) {
                val errorCode = geofencingEvent.errorCode
                // Other error codes are only logged.
                if(errorCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                    // With no API instance the method returns, skipping the log line as well.
                    val instance = AltimeterApi.instance ?: return
                    // This branch reads the first triggering geofence, whose request id is parsed as
                    // the check-in id; an error event may carry none, and then nothing is checked out.
                    triggeringGeofences.firstOrNull()?.let { geofence ->
                        instance.postCheckout(geofence.requestId.toInt(), "DODGE")
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    sendNotification("A change in Altimeter's permissions or locationsettings has likely occurred. This may have resulted in losing credit for an event check in.", "An automatic checkout occurred")
                                }, {
                                    //do nothing
                                })
                    }
                }
                Log.e("GfencingIntentService", GooglePlayServicesUtil.getErrorString(errorCode))
            } else {
                // The name is looked up before the exit message is built; the job runs off the
                // main thread, so it waits for the answer.
                if(eventName == null) {
                    // Only the first geofence's check-in is looked up; the result stays cached in
                    // eventName for this instance.
                    getEventName(triggeringGeofences[0].requestId.toInt())
                }
                val transition = geofencingEvent.geofenceTransition
                if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    // One notification per exit event, however many geofences triggered.
                    sendNotification(makeExitMessage(), "Yoe are leaving an event, an automatic checkout will occur soon")
                    for (geofence in triggeringGeofences) {
                        // With several triggering geofences only the first schedules an alarm,
                        // since alarmActive is set right after.
                        if (!alarmActive) {
                            alarmIntent.putExtra("CheckinId", geofence.requestId.toInt())
                            val alarmPendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                            // From KitKat on, set may be batched and delayed, so setExact is used
                            // to keep the grace period exact.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // Example: at time T the alarm fires at T + 300000 ms; RTC_WAKEUP
                                // wakes the device if asleep.
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + gracePeriod, alarmPendingIntent)
                            } else {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + gracePeriod, alarmPendingIntent)
                            }
                            alarmActive = true
                        }

                    }
                } else if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    // Because matching ignores extras, cancelling with any geofence's id removes
                    // the single pending alarm; repeating it per geofence has the same effect.
                    for (geofence in triggeringGeofences) {
                        //cancels any existing exit notification
                        manager.cancel(GEOFENCE_EXIT_NOTIFICATION_ID)
                        alarmIntent.putExtra("CheckinId", geofence.requestId.toInt())
                        val alarmPendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                        alarmManager.cancel(alarmPendingIntent)
                        alarmActive = false
                    }

                } else {
                    Log.d("InvalidTransition", "$transition is not a valid transition for Altimeter")
                }
            }
        }
    }

    private fun makeExitMessage(): String {
        // Fallback when no lookup has set a name.
        if(eventName == null) {
            eventName = "an event"
        }
        return "You have left the area of $eventName. An automatic checkout will occur in ${gracePeriod/60000} minutes. If you do not want to be checked out at this time, please return."
    }

    /**
     * The request runs on the io scheduler while blockingSubscribe holds the calling thread until
     * it ends; a missing API instance, missing name or error all fall back to the generic text.
     */
    private fun getEventName(geofenceEventId: Int) {
        val call = AltimeterApi.instance?.getCheckin(geofenceEventId) ?: run {
            eventName = "an event"
            return
        }
        call.subscribeOn(Schedulers.io())
                .blockingSubscribe({
                    eventName = it?.event?.eventName ?: "an event"
                }, {
                    eventName = "an event"
                })
    }

    /**
     * The content argument is the collapsed text and the message is the expanded big text; tapping
     * opens SplashActivity on top of its parent stack.
     */
    private fun sendNotification(message: String, content: String) {
        val launcherIntent = Intent(applicationContext, SplashActivity::class.java)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val stackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addParentStack(SplashActivity::class.java)
        stackBuilder.addNextIntent(launcherIntent)
        val resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationBuilder.setContentText(content)
        val notification = notificationBuilder
                .setContentIntent(resultPendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.altimeter_launcher))
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .build()
        manager.notify(GEOFENCE_EXIT_NOTIFICATION_ID, notification)
    }

    /**
     * Called from AltimeterGeofencingService.removeGeofence through getService.
     */
    fun stopService() {
        stopSelf()
    }

    companion object {
        private const val JOB_ID = 573

        /**
         * Overwritten by each new instance in init; nothing here resets it to null.
         */
        private var geofenceTransitionsJobIntentService: GeofenceTransitionsJobIntentService? = null

        fun getService(): GeofenceTransitionsJobIntentService? {
            return geofenceTransitionsJobIntentService
        }

        /**
         * A fixed JOB_ID makes all geofence intents queue onto the same job.
         */
        fun enqueueWork(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(context, GeofenceTransitionsJobIntentService::class.java, JOB_ID, intent)
        }
    }

    /**
     * Runs at construction, so the holder always points at the newest instance.
     */
    init {
        geofenceTransitionsJobIntentService = this
    }
}
