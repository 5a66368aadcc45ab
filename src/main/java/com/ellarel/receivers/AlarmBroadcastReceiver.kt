/*
 * Handles an alarm broadcast that carries a check-in id. It fetches the check-in from the API. If
 * the check-in has no checkout type, or the type is "none", it posts a GPS checkout. On success it
 * shows a notification naming the event and removes that check-in's geofence. Otherwise it only
 * removes the geofence. A failure of either request shows a failure notification. goAsync keeps
 * the broadcast open during the requests. Each terminal branch calls finish. One notification
 * builder and one pending intent are shared by every branch.
 */
package com.ellarel.receivers

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.support.v4.app.NotificationCompat

import com.ellarel.R
import com.ellarel.activities.SplashActivity
import com.ellarel.api.AltimeterApi
import com.ellarel.services.AltimeterGeofencingService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AlarmBroadcastReceiver : BroadcastReceiver() {

    /**
     * Success and failure notifications share this id, so a newer one replaces the older one.
     */
    internal val CHECKOUT_NOTIFICATION_ID = 1

    override fun onReceive(context: Context, intent: Intent) {
        // -1 is the default when the extra is missing, and then nothing happens.
        val checkinId = intent.getIntExtra("CheckinId", -1)

        if(checkinId != -1) {

            // If no API instance exists, the method returns before goAsync, so there is no pending
            // result left to finish.
            val api = AltimeterApi.instance ?: return
            // Keeps the broadcast, and so the process, alive until the requests below finish.
            val pendingResult = goAsync()

            val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // The second argument is the notification channel id the builder posts to.
            val builder = NotificationCompat.Builder(context, "Altimeter Checkouts Notifications")
                .setContentTitle("Altimeter")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setPriority(Notification.PRIORITY_HIGH)

            val result = Intent(context, SplashActivity::class.java)

            val stackBuilder = TaskStackBuilder.create(context)

            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(SplashActivity::class.java)

            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(result)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and
            // replaces its extras.
            val resultPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            // The requests run on the IO scheduler, and their results arrive on the main thread,
            // where the notifications and geofence calls happen.
            api.getCheckin(checkinId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { checkin ->
                        if(checkin.checkOutType == null || checkin.checkOutType?.toLowerCase() == "none") {
                            // The comparison lowercases the type, so "NONE" and "None" both count
                            // as no checkout and lead here; any other type skips the post.
                            api.postCheckout(checkinId, "GPS")
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                    { checkin ->
                                        var eventName = checkin.event?.eventName
                                        // When the returned check-in has no event name, the text
                                        // reads "Checked out from an event."
                                        if (eventName == null) {
                                            eventName = "an event"
                                        }
                                        val notification: Notification =
                                            builder.setContentText("Checked out from $eventName.")
                                                .setContentIntent(resultPendingIntent)
                                                .setLargeIcon(
                                                    BitmapFactory.decodeResource(
                                                        context.resources,
                                                        R.mipmap.altimeter_launcher
                                                    )
                                                )
                                                .build()
                                        notificationManager.notify(
                                            CHECKOUT_NOTIFICATION_ID,
                                            notification
                                        )

                                        // The geofence is removed using the returned check-in's
                                        // id, turned into a string.
                                        AltimeterGeofencingService(context).removeGeofence(checkin.id.toString())
                                        // finish runs only after the notification has been posted,
                                        // ending the async broadcast.
                                        pendingResult.finish()
                                    },
                                    { e ->
                                        val notification: Notification =
                                            builder.setContentText("Checkout Failed. Try again later.")
                                                .setContentIntent(resultPendingIntent)
                                                .setLargeIcon(
                                                    BitmapFactory.decodeResource(
                                                        context.resources,
                                                        R.mipmap.altimeter_launcher
                                                    )
                                                )
                                                .build()
                                        // A failed checkout post reuses the same builder and id,
                                        // so it replaces any earlier checkout notification.
                                        notificationManager.notify(
                                            CHECKOUT_NOTIFICATION_ID,
                                            notification
                                        )
                                        pendingResult.finish()
                                    }
                                )
                        } else {
                            // The check-in already has a checkout type, so no checkout is posted;
                            // only the geofence keyed by the requested id is removed.
                            AltimeterGeofencingService(context).removeGeofence(checkinId.toString())
                            pendingResult.finish()
                        }
                    },
                    { e ->
                        val notification: Notification =
                            builder.setContentText("Checkout Failed. Try again later.")
                                .setContentIntent(resultPendingIntent)
                                .setLargeIcon(
                                    BitmapFactory.decodeResource(
                                        context.resources,
                                        R.mipmap.altimeter_launcher
                                    )
                                )
                                .build()
                        // This runs when fetching the check-in fails, so no checkout is attempted.
                        notificationManager.notify(CHECKOUT_NOTIFICATION_ID, notification)
                        pendingResult.finish()
                    }
                )
        }

    }
}
