// Stand-in for Play services' Geofence and GeofencingRequest: Google Play services is not on this
// host. GeofencingClient (same package) watches the fences with the platform LocationManager.
package com.google.android.gms.location

import android.os.SystemClock

interface Geofence {
    val requestId: String

    /**
     * Only enter and exit exist here; the library also has GEOFENCE_TRANSITION_DWELL (4) and a
     * builder setLoiteringDelay to go with it.
     */
    companion object {
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val GEOFENCE_TRANSITION_EXIT = 2
        const val NEVER_EXPIRE = -1L
    }

    class Builder {
        private var requestId: String? = null
        private var region: DoubleArray? = null
        private var radius = 0f
        private var expirationTime: Long? = null
        private var transitionTypes = 0
        private var responsivenessMs = 0

        fun setRequestId(requestId: String) = apply { this.requestId = requestId }

        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) = apply {
            region = doubleArrayOf(latitude, longitude)
            this.radius = radius
        }

        /** Counted from now; a negative duration (NEVER_EXPIRE among them) means no expiry. */
        fun setExpirationDuration(durationMillis: Long) = apply {
            expirationTime = if (durationMillis < 0) NEVER_EXPIRE else SystemClock.elapsedRealtime() + durationMillis
        }

        fun setTransitionTypes(transitionTypes: Int) = apply { this.transitionTypes = transitionTypes }

        fun setNotificationResponsiveness(notificationResponsivenessMs: Int) =
                apply { responsivenessMs = notificationResponsivenessMs }

        fun build(): Geofence {
            val id = requireNotNull(requestId) { "Request ID not set." }
            val (lat, lng) = requireNotNull(region) { "Region not set." }.let { it[0] to it[1] }
            require(lat in -90.0..90.0 && lng in -180.0..180.0) { "Invalid latitude/longitude: $lat, $lng" }
            require(radius > 0f) { "Invalid radius: $radius" }
            require(transitionTypes != 0) { "Transition types not set." }
            val expiry = requireNotNull(expirationTime) { "Expiration not set." }
            require(responsivenessMs >= 0) { "Invalid notification responsiveness: $responsivenessMs" }
            return CircularGeofence(id, lat, lng, radius, expiry, transitionTypes, responsivenessMs)
        }
    }
}

/** A fence made by Geofence.Builder; expirationTime is on the elapsedRealtime clock, or NEVER_EXPIRE. */
internal data class CircularGeofence(
        override val requestId: String,
        val latitude: Double,
        val longitude: Double,
        val radius: Float,
        val expirationTime: Long,
        val transitionTypes: Int,
        val notificationResponsiveness: Int) : Geofence

/** A fence rebuilt from a transition intent, which carries only the request id. */
internal data class TriggeringGeofence(override val requestId: String) : Geofence

class GeofencingRequest private constructor(val geofences: List<Geofence>, val initialTrigger: Int) {
    companion object {
        const val INITIAL_TRIGGER_ENTER = 1
        const val INITIAL_TRIGGER_EXIT = 2
    }

    class Builder {
        private val geofences = mutableListOf<Geofence>()
        /**
         * The trigger defaults to enter alone, while the library's default is enter plus dwell,
         * and INITIAL_TRIGGER_DWELL is not defined here.
         */
        private var initialTrigger = INITIAL_TRIGGER_ENTER

        fun setInitialTrigger(initialTrigger: Int) = apply { this.initialTrigger = initialTrigger }

        fun addGeofence(geofence: Geofence) = apply {
            require(geofence is CircularGeofence) { "Geofence must be created using Geofence.Builder." }
            geofences += geofence
        }

        fun build(): GeofencingRequest {
            require(geofences.isNotEmpty()) { "No geofence has been added to this request." }
            return GeofencingRequest(geofences.toList(), initialTrigger)
        }
    }
}

/**
 * Only GEOFENCE_NOT_AVAILABLE is defined; the library's class also holds
 * GEOFENCE_TOO_MANY_GEOFENCES (1001) and GEOFENCE_TOO_MANY_PENDING_INTENTS (1002).
 */
object GeofenceStatusCodes {
    const val GEOFENCE_NOT_AVAILABLE = 1000
}
