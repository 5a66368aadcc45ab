package com.ellarel

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import io.realm.Realm

/**
 * Sets up what every screen, receiver and service of the process relies on: Realm, and the
 * notification channel that the check-out notifications name.
 */
class EllarelApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Realm must be initialised before any screen, receiver or service reads or saves a model.
        Realm.init(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26; this id is the one the check-out notifications
            // name.
            val channel = NotificationChannel("Altimeter Checkouts Notifications", "Check-outs", NotificationManager.IMPORTANCE_HIGH)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
    }
}
