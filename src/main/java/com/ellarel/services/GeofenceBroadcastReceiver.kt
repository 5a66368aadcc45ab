package com.ellarel.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the geofencing client's transitions and hands them to the job service.
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Work is queued, as onReceive runs on the main thread and must return quickly.
        GeofenceTransitionsJobIntentService.enqueueWork(context, intent)
    }
}
