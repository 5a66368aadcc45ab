/*
 * Reports three kinds of failure to Firebase Analytics as named events, each carrying one string
 * parameter built from the failing API error, check-in or beacon. The private enum keeps the event
 * names in one place, and one FirebaseAnalytics instance, obtained from the given context at
 * construction, serves every call.
 */
package com.ellarel.controllers

import android.content.Context
import android.os.Bundle

import com.ellarel.api.models.ApiError
import com.ellarel.api.models.CheckinEvent
import com.google.firebase.analytics.FirebaseAnalytics

import org.altbeacon.beacon.Beacon

class AnalyticsController(context: Context) {
    private enum class FirebaseEvent(val eventName: String){
        appError("app_error"),
        failedCheckin("failed_checkin"),
        failedBeacon("failed_beacon")
    }

    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    fun logError(error: ApiError){
        val bundle = Bundle()
        bundle.putString("exception", error.exception + " path: " + error.path)
        firebaseAnalytics.logEvent(FirebaseEvent.appError.eventName, bundle)
    }

    fun logFailedCheckin(checkin: CheckinEvent){
        val bundle = Bundle()
        bundle.putString("event_id", checkin.eventId.toString())
        firebaseAnalytics.logEvent(FirebaseEvent.failedCheckin.eventName, bundle)
    }

    fun logFailedBeacon(beacon: Beacon){
        val bundle = Bundle()
        // The beacon's second and third identifiers are joined with a slash, so a beacon with ids
        // 100 and 7 is logged as "100/7".
        bundle.putString("major_minor", beacon.id2.toString() + "/" + beacon.id3.toString())
        firebaseAnalytics.logEvent(FirebaseEvent.failedBeacon.eventName, bundle)
    }
}
