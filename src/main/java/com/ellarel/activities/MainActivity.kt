/*
 * Hosts the signed-in user's screens in one Conductor router over a single container. onCreate has
 * to run its steps in order: it needs a stored profile, and without one it hands off to the splash
 * activity. It then configures the API from that profile, builds the analytics and geofencing
 * helpers, and attaches the router with the dashboard as root. Last, it asks for location
 * permission and fetches the customer, which recolours the open screens. Menu items go through
 * show, which keeps at most one tagged menu screen above the dashboard; the public goTo methods
 * push untagged screens on top, permission results go on to the geofencing helper, and back
 * presses go to the router first.
 */
package com.ellarel.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.ellarel.R
import com.ellarel.api.AltimeterApi
import com.ellarel.api.models.Checkin
import com.ellarel.api.models.Event
import com.ellarel.api.models.Profile
import com.ellarel.controllers.ABOUT_ID
import com.ellarel.controllers.AboutController
import com.ellarel.controllers.AnalyticsController
import com.ellarel.controllers.CHECKINS_ID
import com.ellarel.controllers.CheckinsController
import com.ellarel.controllers.CheckoutUserController
import com.ellarel.controllers.EVENT_QUEUE_ID
import com.ellarel.controllers.EventBeaconController
import com.ellarel.controllers.EventQueueController
import com.ellarel.controllers.FIND_EVENTS_ID
import com.ellarel.controllers.FindEventsController
import com.ellarel.controllers.HOME_ID
import com.ellarel.controllers.HomeController
import com.ellarel.controllers.PROCTOR_ID
import com.ellarel.controllers.ProctorController
import com.ellarel.controllers.RecolorableController
import com.ellarel.services.AltimeterGeofencingService
import com.vicpin.krealmextensions.save
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Hosts the controllers of a signed-in user: the dashboard at the root, the other screens from
 * the menu.
 */
class MainActivity : AppCompatActivity() {
    lateinit var profile: Profile
    lateinit var analytics: AnalyticsController
    lateinit var geofencing: AltimeterGeofencingService
    var currentCheckin: Checkin? = null
    private lateinit var router: Router

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no stored profile the splash activity is started and this one finishes; the return
        // leaves onCreate before any lateinit field is set or the router attached.
        profile = Profile.readFromPrefs(this) ?: run {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
            return
        }
        // The API is configured only when no instance exists, so an instance set by the splash
        // activity is kept, and one lost with the process is rebuilt from the stored profile.
        if (AltimeterApi.instance == null) AltimeterApi.updateProfile(profile)
        analytics = AnalyticsController(this)
        geofencing = AltimeterGeofencingService(this)
        setContentView(R.layout.activity_main)
        // Passing savedInstanceState lets the router restore its backstack, which is why the
        // dashboard is set as root only when the router has none; setting it again would replace
        // the restored screens.
        router = Conductor.attachRouter(this, findViewById<ViewGroup>(R.id.controller_container), savedInstanceState)
        if (!router.hasRootController()) {
            router.setRoot(RouterTransaction.with(HomeController()).tag(HOME_ID))
        }
        // Fine and coarse location are both asked for, with request code 0, whenever fine location
        // is not granted; the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 0)
        }
        // Every screen takes its colours from the stored customer.
        AltimeterApi.instance?.getCustomer()?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ customer ->
                    customer.save()
                    // Only recolorable controllers on the backstack that currently have a view are
                    // recoloured; the others are skipped.
                    router.backstack.forEach { (it.controller() as? RecolorableController)?.takeIf { c -> c.view != null }?.recolor() }
                }, { AltimeterApi.handleError(this, it) })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Pops everything above the controller tagged HOME_ID, which is the root set in
            // onCreate.
            R.id.menu_dashboard -> router.popToTag(HOME_ID)
            R.id.menu_find_events -> show(FindEventsController(), FIND_EVENTS_ID)
            R.id.menu_checkins -> show(CheckinsController(), CHECKINS_ID)
            R.id.menu_event_queue -> show(EventQueueController(), EVENT_QUEUE_ID)
            R.id.menu_proctor -> show(ProctorController(), PROCTOR_ID)
            R.id.menu_about -> show(AboutController(), ABOUT_ID)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Goes back to the screen with this tag when it is open, else opens the given one above the
     * dashboard.
     */
    private fun show(controller: Controller, tag: String) {
        // Example: with Checkins open above the dashboard, choosing Find Events finds no Find
        // Events tag, pops back to the dashboard and pushes Find Events; choosing Checkins while
        // it is open pops only what was pushed above it.
        if (router.getControllerWithTag(tag) != null) {
            router.popToTag(tag)
        } else {
            router.popToTag(HOME_ID)
            push(controller, tag)
        }
    }

    /**
     * A null tag leaves the controller untagged, so show can never find it by tag, and any show
     * call or dashboard choice pops it.
     */
    private fun push(controller: Controller, tag: String? = null) {
        router.pushController(RouterTransaction.with(controller)
                .pushChangeHandler(FadeChangeHandler())
                .popChangeHandler(FadeChangeHandler())
                .tag(tag))
    }

    /**
     * For the hosted controllers: each pushes an untagged screen, with fades, over whatever is on
     * top.
     */
    fun goToEventBeaconController(event: Event) = push(EventBeaconController(event))

    fun goToCheckoutUserController(checkin: Checkin) = push(CheckoutUserController(checkin))

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so the geofencing helper can act on the location permission asked for in
        // onCreate.
        geofencing.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onBackPressed() {
        // The router pops its own top screen first; only when it has nothing left to pop does the
        // activity's default back run.
        if (!router.handleBack()) super.onBackPressed()
    }
}
