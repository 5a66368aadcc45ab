// Stand-in for Play services' geofencing (GeofencingClient, LocationServices, GeofencingEvent):
// the Play services app is not on this host, so fences are watched here with the platform
// LocationManager's GPS updates and reported through the app's PendingIntent like the real service.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.util.Log

object LocationServices {
    @JvmStatic
    fun getGeofencingClient(context: Context): GeofencingClient = GeofencingClient(context)
}

/** Every client shares one process-wide set of fences, as they would in the Play services app. */
class GeofencingClient(context: Context) {
    private val context: Context = context.applicationContext ?: context

    init {
        GeofenceMonitor.attach(this.context)
    }

    /**
     * Returns nothing, where the library's addGeofences and removeGeofences return a Task that
     * reports success or failure.
     */
    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent) =
            GeofenceMonitor.add(context, request, pendingIntent)

    fun removeGeofences(requestIds: List<String>) = GeofenceMonitor.remove(context, requestIds)

    /**
     * The library's GeofencingClient has no way to list registered fences; this helper exists only
     * in this stub.
     */
    companion object {
        /** Request ids of the fences registered now (expired ones dropped first). */
        @JvmStatic
        fun registeredRequestIds(): Set<String> = GeofenceMonitor.requestIds()
    }
}

class GeofencingEvent private constructor(
        val errorCode: Int,
        val geofenceTransition: Int,
        val triggeringGeofences: List<Geofence>) {

    fun hasError(): Boolean = errorCode != NO_ERROR

    companion object {
        internal const val EXTRA_TRANSITION = "com.google.android.gms.location.GEOFENCE_TRANSITION"
        internal const val EXTRA_ERROR_CODE = "com.google.android.gms.location.GEOFENCE_ERROR_CODE"
        internal const val EXTRA_REQUEST_IDS = "com.google.android.gms.location.GEOFENCE_REQUEST_IDS"
        private const val NO_ERROR = -1

        /** Null unless the intent was sent by the geofence monitor. */
        @JvmStatic
        fun fromIntent(intent: Intent): GeofencingEvent? {
            if (!intent.hasExtra(EXTRA_TRANSITION) && !intent.hasExtra(EXTRA_ERROR_CODE) &&
                    !intent.hasExtra(EXTRA_REQUEST_IDS)) return null
            // Triggering fences here carry only their request ids, while the library's event also
            // holds each fence's region and offers getTriggeringLocation.
            val ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS).orEmpty()
            return GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, NO_ERROR),
                    intent.getIntExtra(EXTRA_TRANSITION, -1), ids.map { TriggeringGeofence(it) })
        }
    }
}

/** The registered fences and the GPS listener that drives them. */
internal object GeofenceMonitor {
    private const val TAG = "GeofenceMonitor"
    private const val PROVIDER = LocationManager.GPS_PROVIDER

    private class Entry(val fence: CircularGeofence, val pendingIntent: PendingIntent, var inside: Boolean)

    /** One intent to send: a transition, or an error when errorCode is set. */
    private class Report(val pendingIntent: PendingIntent, val transition: Int, val errorCode: Int?,
                         val requestIds: List<String>)

    private val entries = LinkedHashMap<String, Entry>()
    private var appContext: Context? = null
    private var locationManager: LocationManager? = null
    private var watching = false

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = onLocation(location)
        override fun onProviderDisabled(provider: String) {
            if (provider == PROVIDER) onLocationLost()
        }
    }

    /**
     * No count limit is applied, so GEOFENCE_TOO_MANY_GEOFENCES never arises, unlike Play
     * services, which caps an app at 100 fences.
     */
    fun add(context: Context, request: GeofencingRequest, pendingIntent: PendingIntent) {
        val reports = mutableListOf<Report>()
        synchronized(this) {
            attach(context)
            dropExpired()
            val last = lastKnownLocation()
            val enters = mutableListOf<String>()
            val exits = mutableListOf<String>()
            for (fence in request.geofences.map { it as CircularGeofence }) {
                if (fence.isExpired()) continue
                val inside = last?.let { fence.contains(it) } ?: true
                entries[fence.requestId] = Entry(fence, pendingIntent, inside)
                if (last == null) continue
                if (inside && request.initialTrigger has GeofencingRequest.INITIAL_TRIGGER_ENTER &&
                        fence.transitionTypes has Geofence.GEOFENCE_TRANSITION_ENTER) enters += fence.requestId
                if (!inside && request.initialTrigger has GeofencingRequest.INITIAL_TRIGGER_EXIT &&
                        fence.transitionTypes has Geofence.GEOFENCE_TRANSITION_EXIT) exits += fence.requestId
            }
            if (enters.isNotEmpty()) reports += Report(pendingIntent, Geofence.GEOFENCE_TRANSITION_ENTER, null, enters)
            if (exits.isNotEmpty()) reports += Report(pendingIntent, Geofence.GEOFENCE_TRANSITION_EXIT, null, exits)
            if (entries.isNotEmpty()) startWatching()
        }
        send(reports)
    }

    @Synchronized
    fun remove(context: Context, requestIds: List<String>) {
        attach(context)
        remove(requestIds)
    }

    @Synchronized
    private fun remove(requestIds: List<String>) {
        requestIds.forEach { entries.remove(it) }
        if (entries.isEmpty()) stopWatching()
    }

    @Synchronized
    fun requestIds(): Set<String> {
        currentApplication()?.let { attach(it) }
        dropExpired()
        return entries.keys.toSet()
    }

    private fun onLocation(location: Location) {
        val reports = mutableListOf<Report>()
        synchronized(this) {
            dropExpired()
            val crossed = LinkedHashMap<Pair<PendingIntent, Int>, MutableList<String>>()
            for (entry in entries.values) {
                val inside = entry.fence.contains(location)
                if (inside == entry.inside) continue
                entry.inside = inside
                val transition = if (inside) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT
                // A crossing is reported on the first fix that shows it, and
                // notificationResponsiveness is never read, while Play services may hold an alert
                // back for up to that time.
                if (entry.fence.transitionTypes has transition) {
                    crossed.getOrPut(entry.pendingIntent to transition) { mutableListOf() } += entry.fence.requestId
                }
            }
            crossed.forEach { (key, ids) -> reports += Report(key.first, key.second, null, ids) }
        }
        send(reports)
    }

    /** Location access is gone: every fence gets GEOFENCE_NOT_AVAILABLE and is unregistered. */
    private fun onLocationLost() {
        val reports: List<Report>
        synchronized(this) {
            dropExpired()
            reports = entries.values.map {
                Report(it.pendingIntent, -1, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE, listOf(it.fence.requestId))
            }
            entries.clear()
            stopWatching()
        }
        send(reports)
    }

    private fun send(reports: List<Report>) {
        val context = synchronized(this) { appContext } ?: return
        for (report in reports) {
            val fillIn = Intent()
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ArrayList(report.requestIds))
            if (report.errorCode != null) fillIn.putExtra(GeofencingEvent.EXTRA_ERROR_CODE, report.errorCode)
            else fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, report.transition)
            try {
                report.pendingIntent.send(context, 0, fillIn)
            } catch (e: PendingIntent.CanceledException) {
                // Nobody can be told any more, so these fences are dropped, as the real service does.
                Log.w(TAG, "PendingIntent cancelled; removing geofences ${report.requestIds}")
                remove(report.requestIds)
            }
        }
    }

    /** A new Application (a fresh Robolectric test) starts from an empty registry. */
    @Synchronized
    fun attach(context: Context) {
        val app = context.applicationContext ?: context
        if (app === appContext) return
        stopWatching()
        entries.clear()
        appContext = app
        locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    }

    private fun currentApplication(): Context? = try {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
    } catch (e: Exception) {
        null
    }

    private fun startWatching() {
        if (watching) return
        val manager = locationManager ?: return
        try {
            // Fixes come from the GPS provider alone, whereas Play services fuses network and GPS
            // locations for its fences.
            manager.requestLocationUpdates(PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
            watching = true
        } catch (e: SecurityException) {
            Log.w(TAG, "No location permission; geofences are not monitored yet", e)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "No $PROVIDER provider; geofences are not monitored", e)
        }
    }

    private fun stopWatching() {
        if (!watching) return
        locationManager?.removeUpdates(listener)
        watching = false
    }

    private fun lastKnownLocation(): Location? = try {
        locationManager?.getLastKnownLocation(PROVIDER)
    } catch (e: SecurityException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }

    private fun dropExpired() {
        if (entries.values.removeAll { it.fence.isExpired() } && entries.isEmpty()) stopWatching()
    }

    private fun CircularGeofence.isExpired() =
            expirationTime != Geofence.NEVER_EXPIRE && SystemClock.elapsedRealtime() >= expirationTime

    private fun CircularGeofence.contains(location: Location): Boolean {
        val distance = FloatArray(1)
        Location.distanceBetween(latitude, longitude, location.latitude, location.longitude, distance)
        return distance[0] <= radius
    }

    private infix fun Int.has(flag: Int) = this and flag != 0
}
