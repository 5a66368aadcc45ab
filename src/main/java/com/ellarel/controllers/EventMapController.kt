/*
 * Shows one event's location on a map, with its title, postal address and, when location access is
 * allowed, the user's distance from it. onBindView starts the map loading asynchronously and
 * subscribes to a live query for the event; each emission rewrites the text and, once the map
 * exists, replaces the marker. onMapReady stores the map, switches my-location on only when three
 * permissions are granted, and places the marker from a one-off query. The camera animation runs
 * once per controller instance. Lifecycle callbacks are forwarded to the MapView, and eventId and
 * the camera position are kept across state saves.
 */
package com.ellarel.controllers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.ellarel.R
import com.ellarel.activities.MainActivity
import com.ellarel.api.models.Event
import com.bluelinelabs.conductor.butterknife.bindView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.vicpin.krealmextensions.queryAsFlowable
import com.vicpin.krealmextensions.queryFirst
import io.reactivex.disposables.Disposable
import java.text.DecimalFormat

class EventMapController : RecolorableController, OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback {
    val mapView: MapView by bindView(R.id.event_info_map)
    val titleView: TextView by bindView(R.id.event_location_title)
    val addressView: TextView by bindView(R.id.event_location_address)
    val distanceView: TextView by bindView(R.id.event_location_distance)
    val distanceWrapperView: LinearLayout by bindView(R.id.event_location_distance_wrapper)

    /**
     * Written only by onRestoreInstanceState and read only by onSaveInstanceState.
     */
    private var cameraPosition: CameraPosition? = null
    private var marker: Marker? = null
    private var googleMap: GoogleMap? = null
    /**
     * Guards animate so the camera flies to the marker once; later marker updates leave the camera
     * where it is.
     */
    private var animated = false
    var eventId: Int? = null

    var eventSubscription: Disposable? = null

    companion object {
        private val TAG = "EventMapController"
    }

    constructor()

    constructor(eventId: Int) {
        this.eventId = eventId
    }

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.event_map_layout, container, false)
    }

    override fun onBindView(view: View, savedInstanceState: Bundle?) {
        mapView.onCreate(savedInstanceState)
        MapsInitializer.initialize(activity)
        mapView.getMapAsync(this)

        // If the query returns no rows, first() throws inside the consumer, the empty error
        // handler receives it, and the subscription ends.
        eventSubscription = Event().queryAsFlowable { it.equalTo("eventId", eventId) }
                .subscribe({ results -> populateMapInfo(results.first())},{})
    }

    fun populateMapInfo(event: Event) {
        titleView.text = event.location?.title
        // With a blank streetAddress2 the text is line1, newline, then "city, state postal";
        // otherwise streetAddress2 goes on its own line in between.
        val address = StringBuilder().
                append(event.location?.streetAddress1).apply {
            if (!event.location?.streetAddress2.isNullOrBlank()) {
                append("\n")
                append(event.location?.streetAddress2)
            }
        }.
                append("\n").
                append(event.location?.cityAddress).
                append(", ").
                append(event.location?.stateAddress).
                append(" ").
                append(event.location?.postalCode)
        addressView.text = address.toString()
        recolor()
        // googleMap stays null until onMapReady runs with a non-null eventId, so emissions before
        // that only update the text and onMapReady places the marker itself.
        googleMap?.apply {
            val position = LatLng(event.location?.latitude ?: 0.0,
                    event.location?.longitude ?: 0.0)
            marker?.remove()
            val markerOptions = MarkerOptions().position(position)
            marker = addMarker(markerOptions.title(event.location?.title))
            animate()
            if (isMyLocationEnabled) {
                setDistanceText(event)
            }
            else {
                clearDistanceText()
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        val mainActivity = activity as MainActivity
        // My-location is on only if fine location, coarse location and INTERNET are all granted;
        // the location button follows the same flag.
        googleMap.isMyLocationEnabled = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
        googleMap.uiSettings.isMyLocationButtonEnabled = googleMap.isMyLocationEnabled

        // With a null eventId the map is never stored in the field, so populateMapInfo and animate
        // never touch it.
        eventId?.let { id ->
            val event = Event().queryFirst { it.equalTo("eventId", id) }

            this.googleMap = googleMap

            googleMap.run {
                moveCamera(CameraUpdateFactory.newLatLng(LatLng(39.8333333, -98.585522)))

                val position = LatLng(event?.location?.latitude ?: 0.0,
                        event?.location?.longitude ?: 0.0)
                marker?.remove()
                val markerOptions = MarkerOptions().position(position)
                marker = addMarker(markerOptions.title(event?.location?.title))
                animate()
                if (isMyLocationEnabled) event?.let { setDistanceText(it) }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        eventId?.let { id ->
            val event = Event().queryFirst { it.equalTo("eventId", id) }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)

            // The grant branch needs exactly two permissions, fine then coarse, both granted; any
            // other shape falls into the denial branch.
            if (permissions.size == 2 && permissions[0] == Manifest.permission.ACCESS_FINE_LOCATION &&
                    permissions[1] == Manifest.permission.ACCESS_COARSE_LOCATION && grantResults.size == 2 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // Code 0 turns my-location on and shows the distance; any other code changes
                // nothing.
                when (requestCode) {
                    0 -> {
                        googleMap?.isMyLocationEnabled = true
                        event?.let {
                            setDistanceText(it)
                        }
                    }
                    else -> {}
                }
            }
            else {
                // On denial, code 0 turns my-location off and code 1 hides the distance row.
                when (requestCode) {
                    0 -> googleMap?.isMyLocationEnabled = false
                    1 -> clearDistanceText()
                    else -> {}
                }
            }
        }
    }

    private fun setDistanceText(event: Event) {
        val locationManager = (activity as MainActivity).getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With enabledOnly false this may name a disabled provider, whose last known fix can then
        // be null.
        val provider = locationManager.getBestProvider(Criteria(), false)
        if (provider != null) {
            val userLocation = locationManager.getLastKnownLocation(provider)
            val eventLocation = Location(LocationManager.PASSIVE_PROVIDER)
            eventLocation.apply {
                latitude = event.location?.latitude ?: 0.0
                longitude = event.location?.longitude ?: 0.0
            }
            // With no last known fix the distance row keeps whatever visibility it already had.
            if (userLocation != null) {
                // meters to miles
                val distanceTo = (userLocation.distanceTo(eventLocation) * 0.000621371).toFloat()
                val df = DecimalFormat("#.##")
                // Example: 100 m gives 0.0621 miles, below 0.1, so 0.0621 × 5280 shows "328.08
                // feet away"; 1000 m gives "0.62 miles away".
                if (distanceTo < .1) {
                    distanceView.text = "${df.format(distanceTo * 5280)} feet away"
                }
                else {
                    distanceView.text = "${df.format(distanceTo)} miles away"
                }
                distanceWrapperView.visibility = View.VISIBLE
            }
        }
    }

    private fun clearDistanceText() {
        // INVISIBLE keeps the row's space in the layout, so the views around it do not shift.
        distanceWrapperView.visibility = View.INVISIBLE
    }

    /**
     * Does nothing until both a marker and the map exist; the first call jumps to a fixed point,
     * then animates to the marker at zoom 16.
     */
    fun animate() {
        marker?.position?.let { position ->
            if (!animated && googleMap != null) {
                googleMap?.run {
                    moveCamera(CameraUpdateFactory.newLatLng(LatLng(39.8333333, -98.585522)))
                    animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16f))
                }
                animated = true
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // Stays null if the bundle lacks "event_id", which onSaveInstanceState writes only when
        // eventId is non-null.
        eventId = savedInstanceState.get("event_id") as Int?

        if (savedInstanceState.containsKey("camera_position")) {
            cameraPosition = savedInstanceState.get("camera_position") as CameraPosition
            // Removed before the bundle is passed on to mapView.onCreate below.
            savedInstanceState.remove("camera_position")
        }

        // Conductor restores state before the view is made; onBindView then creates the map.
        if (view != null) mapView.onCreate(savedInstanceState)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // MapView must receive the host's lifecycle calls to draw and release its resources.
        mapView.onResume()
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        mapView.run {
            onPause()
        }

        // The subscription is created only in onBindView, so it is not started again on a later
        // attach.
        eventSubscription?.dispose()
    }

    override fun onDestroyView(view: View) {
        mapView.onDestroy()
        super.onDestroyView(view)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the camera position only once the map exists.
        googleMap?.run {
            outState.putParcelable("camera_position", cameraPosition)
        }
        eventId?.let {
            // Skipped when eventId is null, which leaves it null again after restore.
            outState.putInt("event_id", it)
        }
    }
}
