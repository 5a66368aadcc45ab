/*
 * Registers one circular geofence around a check-in's location for its event. If fine location
 * permission is missing, it asks for it first and retries once the answer comes back. addGeofence
 * stores the check-in and location in fields so onRequestPermissionsResult can replay the same
 * call, and failedGeofenceCreation marks that a replay is pending. The context must be a
 * MainActivity for the permission request and the rationale dialog. removeGeofence unregisters by
 * request id, clears the stored state and asks the transition service to stop.
 */
package com.ellarel.services

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

import com.ellarel.activities.MainActivity
import com.ellarel.api.models.Checkin
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

class AltimeterGeofencingService(private val context: Context) :
        ActivityCompat.OnRequestPermissionsResultCallback {

    private val geofencingClient: GeofencingClient = LocationServices.getGeofencingClient(context)
    private val REQUEST_CODE = 1340
    /**
     * Created on first use; request code 0 with FLAG_UPDATE_CURRENT means every registration
     * reuses one broadcast PendingIntent aimed at GeofenceBroadcastReceiver.
     */
    private val geofencePendingIntent: PendingIntent by lazy {
        val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
        PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
    private var checkinId: Int? = null
    private var checkin: Checkin? = null
    private var location: Location? = null
    /**
     * True while a registration waits on the permission prompt; the permission callback only
     * retries when it is set.
     */
    private var failedGeofenceCreation = false

    /**
     * The fields are stored before any early exit so a later permission grant can rebuild the
     * request; nothing is registered when the check-in has no event or the event has no location
     * radius.
     */
    fun addGeofence(checkin: Checkin, location: Location) {
        checkinId = checkin.id
        this.checkin = checkin
        this.location = location
        checkin.event?.let { event ->
            val latitude = location.latitude
            val longitude = location.longitude
            val radius = event.location?.checkInRadius ?: return
            // The request id is the check-in id as text; removeGeofence and the transition service
            // parse it back to Int.
            val geofence = Geofence.Builder()
                    .setRequestId(checkin.id.toString())
                    .setCircularRegion(latitude, longitude, radius.toFloat())
                    .setExpirationDuration(event.eventEnd *  1000 - System.currentTimeMillis())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setNotificationResponsiveness(30000)
                    .build()

            val geofenceRequest = GeofencingRequest.Builder()
            // With an exit initial trigger, adding the fence while already outside the circle
            // reports an exit at once.
            geofenceRequest.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)
            geofenceRequest.addGeofence(geofence)
            val geofencingRequest = geofenceRequest.build()

            // Without the permission nothing is sent; the request result comes back through
            // onRequestPermissionsResult with REQUEST_CODE.
            if(ContextCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                failedGeofenceCreation = false
                geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent)
            } else {
                failedGeofenceCreation = true
                // The cast throws ClassCastException if the context is not a MainActivity.
                ActivityCompat.requestPermissions(context as MainActivity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        REQUEST_CODE)
            }
        }

    }

    fun removeGeofence(requestId: String) {
        // Up to three attempts: a call that returns sets tries to 0, and each ApiException uses
        // one try.
        var tries = 3

        while(tries > 0) {
            try {
                geofencingClient.removeGeofences(listOf(requestId))
                // Clearing the stored check-in means a later permission result will not re-add
                // this geofence.
                checkinId = null
                this.checkin = null
                this.location = null
                tries = 0
                // getService returns the most recently constructed transition service, or null if
                // none was built.
                val service = GeofenceTransitionsJobIntentService.getService()
                service?.stopService()
            } catch (e: ApiException) {
                tries--
                val requestIntId = requestId.toInt()
                // When the failed id is not the stored check-in's, only the stored id is dropped;
                // checkin and location are kept.
                if(requestIntId != checkinId) {
                    checkinId = null
                }
            }

        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An interrupted request delivers no results and counts as cancelled.
        if (requestCode == REQUEST_CODE && grantResults.isNotEmpty()) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED && failedGeofenceCreation) {
                // removeGeofence may have cleared these; then nothing is retried.
                val checkin = checkin ?: return
                val location = location ?: return
                addGeofence(checkin, location)
            } else {
                // The rationale flag is false after the user chose not to be asked again, so no
                // dialog appears then.
                if(ActivityCompat.shouldShowRequestPermissionRationale(context as MainActivity,
                                Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder(context)
                            .setMessage("Altimeter requires access to your location in order to track your" +
                                    " event attendance, without access, checking in to events is not possible.")
                            .setPositiveButton("Ok") { dialogInterface: DialogInterface, i: Int ->
                                ActivityCompat.requestPermissions(context as Activity,
                                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                        REQUEST_CODE)
                            }
                            .create()
                            .show()
                }
            }
        }
    }

}
