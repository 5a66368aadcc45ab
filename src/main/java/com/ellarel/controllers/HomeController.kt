/*
 * Shows a dashboard with one pager page per stored meter, each page a MeterController kept in
 * meterControllers by meter id. A shared location stream, a server reload and beacon ranging all
 * feed those page controllers. reload pulls events, checkins, the user and that user's meters into
 * Realm, then pushes the latest location to every page. Beacon ranging starts only after bind
 * leads BeaconManager to call onBeaconServiceConnect. Each beacon is looked up once and remembered
 * in knownBeaconEvents, so its meter page gets one found call and later one lost call. Detach and
 * destroy stop ranging and unbind the beacon service.
 */
package com.ellarel.controllers

import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ellarel.R
import com.ellarel.activities.MainActivity
import com.ellarel.api.AltimeterApi
import com.ellarel.api.models.Customer
import com.ellarel.api.models.Event
import com.ellarel.api.models.Meter
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.butterknife.bindView
import com.bluelinelabs.conductor.support.ControllerPagerAdapter
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.save
import com.vicpin.krealmextensions.saveAll
import com.viewpagerindicator.TitlePageIndicator
import io.nlopez.smartlocation.SmartLocation
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider
import io.nlopez.smartlocation.rx.ObservableFactory
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Region

const val HOME_ID = "HOME_CONTROLLER"

/**
 * Acts as the BeaconConsumer itself, so BeaconManager binds its service through this controller's
 * bindService and unbindService overrides and reports readiness to onBeaconServiceConnect.
 */
class HomeController: RecolorableController(), BeaconConsumer {
    companion object { private val TAG = "HomeController" }

    val swipeContainer: SwipeRefreshLayout by bindView(R.id.main_swipe_container)
    val viewPager: ViewPager by bindView(R.id.view_pager)
    val indicator: TitlePageIndicator by bindView(R.id.indicator)

    /**
     * Null until onBindView sets it; every use goes through ?. so calls made before then do
     * nothing.
     */
    var beaconManager: BeaconManager? = null
    /**
     * Cache keyed by meter id, so a pager page that is recreated reuses the same MeterController,
     * and the location and beacon handlers reach every page made so far.
     */
    var meterControllers: MutableMap<Int, MeterController> = mutableMapOf()
    /**
     * Last fix from the location stream; it is handed to page controllers created after it arrived
     * and pushed to all pages when reload finishes.
     */
    var latestLocation: Location? = null
    /**
     * Beacons whose looked-up event matched an existing meter page. Only beacons missing here are
     * looked up again, and each ranging pass replaces the map with the entries still in range.
     */
    var knownBeaconEvents = mutableMapOf<Beacon, Event>()

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.home_layout, container, false)
    }

    override fun onBindView(view: View, savedInstanceState: Bundle?) {
        // Starts the server fetches; their answers arrive later on the main thread, after the
        // pager below is set up.
        reload()

        val activity = activity as MainActivity
        // Snapshot of the stored meters taken once at bind. Page count and titles come from this
        // list, so meters saved later by reload add no pages until the view is bound again.
        val list  = Meter().queryAll()
        activity.supportActionBar?.setTitle("Dashboard")

        val provider = LocationGooglePlayServicesProvider()
        provider.setCheckLocationSettings(true)
        val smartLocation = SmartLocation.Builder(activity)
                .build()
        // share() lets this subscription and the one each page adds in setupLocation use a single
        // location request instead of one request per subscriber.
        val observable = ObservableFactory.from(smartLocation.location(provider)).share()
        // Each fix is stored and passed to every cached page; location errors are ignored.
        observable.subscribe ({ location: Location ->
            latestLocation = location
            for ((_, controller) in meterControllers) {
                controller.onLocationUpdated(location)
            }
        }) { _ -> }

        // The manager is application-wide, so each bind adds the parser below to the same parser
        // list again.
        beaconManager = BeaconManager.getInstanceForApplication(activity)
        beaconManager?.beaconParsers?.add(
                BeaconParser().
                        setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24")
        )
        // Binding is asynchronous; ranging begins in onBeaconServiceConnect.
        beaconManager?.bind(this)

        // Reuses the controller of a meter, or creates it; meters without an id get no page controller
        fun getMeterController(position: Int): MeterController? {
            // A meter with a null meterId gets no controller, so getItem returns null for that
            // page.
            val meterId = list.get(position).meterId ?: return null
            var ctrl = meterControllers[meterId]
            if(ctrl != null) {
                // An existing controller still gets the newest fix, because it may have been built
                // before any fix arrived.
                latestLocation?.let { ctrl?.latestLocation = it }
            }else{
                ctrl = MeterController(meterId)
                meterControllers[meterId] = ctrl
                latestLocation?.let { ctrl.latestLocation = it }
            }
            // Runs on every call, so each getItem for a page subscribes that controller to the
            // shared stream again.
            ctrl.setupLocation(observable)

            return ctrl
        }

        val adapter = object : ControllerPagerAdapter(this, false) {
            override fun getItem(position: Int): Controller? {
                return getMeterController(position)
            }

            // Count and titles follow the meter snapshot taken above.
            override fun getCount() = list.size

            override fun getPageTitle(position: Int) = list.get(position).meterName
        }

        // A pull refresh re-runs reload, which also turns the spinner off.
        swipeContainer.setOnRefreshListener {
            reload()
        }

        viewPager.adapter = adapter
        indicator.setViewPager(viewPager)
        recolor()
    }

    /**
     * Fires three independent requests whose errors are ignored, and saves only non-empty results.
     * When AltimeterApi.instance is null nothing runs and a running refresh spinner stays on.
     */
    private fun reload() {
        val profile = (activity as MainActivity).profile
        val api = AltimeterApi.instance

        if(api != null) {
            api.listEvents().subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ events -> if (events.size > 0) { events.saveAll() } },
                    { err -> })

            api.listCheckins(profile.username).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe ( { checkins -> if( checkins.size > 0 ) { checkins.saveAll() } },
                    { err -> } )

            // Saves the user, turns each checkinInfo id into a getMeter call, merges those calls
            // and gathers every meter into one list for a single save.
            api.getUser(profile.username).flatMapSingle { user ->
                user.save()
                val ids = user.checkinInfo?.map { it.id }
                val meters = ids?.map { api.getMeter(it) }
                Flowable.merge(meters).toList()
            }.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ meters ->
                    if(meters.size > 0) { meters.saveAll() }

                    // After the meters are stored, every page is nudged with the last location
                    // (possibly null) so it reloads checkins and re-evaluates its button.
                    for ((_, controller) in meterControllers) {
                        controller.onLocationUpdated(latestLocation)
                    }
                }, { err -> })

            // The spinner is turned off as soon as the requests are started, not when they finish.
            if (swipeContainer.isRefreshing()) {
                swipeContainer.setRefreshing(false)
            }
        }
    }

    /**
     * Tints the page indicator with the stored customer's primary color; with no customer stored
     * it keeps its colors.
     */
    override fun recolor() {
        val customer = Customer().queryFirst()
        customer?.let {
            indicator.setTextColor(it.color.primaryColor)
            indicator.setFooterColor(it.color.primaryColor)
            indicator.setSelectedColor(it.color.primaryColor)
        }
    }

    /**
     * Ranging is stopped only while the service is bound and a customer uuid exists; unbind is
     * then called either way.
     */
    override fun onDestroy() {
        super.onDestroy()
        val customer = Customer().queryFirst()
        customer?.uuid?.let {
            if (beaconManager?.isBound(this) == true) {
                beaconManager?.stopRangingBeaconsInRegion(Region(it, null, null, null))
            }
        }
        beaconManager?.unbind(this)
    }

    /**
     * Same teardown as onDestroy, plus clearing the shared meter-open flag before the view
     * detaches.
     */
    override fun onDetach(view: View) {
        val customer = Customer().queryFirst()
        customer?.uuid?.let {
            if (beaconManager?.isBound(this) == true) {
                beaconManager?.stopRangingBeaconsInRegion(Region(it, null, null, null))
            }
        }
        beaconManager?.unbind(this)
        MeterController.setToClosed()
        super.onDetach(view)
    }

    /**
     * BeaconManager binds its service through these two overrides; routing them to the application
     * context keeps the binding independent of the activity.
     */
    override fun unbindService(conn: ServiceConnection?) {
        applicationContext?.unbindService(conn)
        MeterController.setToClosed()
    }

    override fun bindService(intent: Intent?, conn: ServiceConnection?, flags: Int): Boolean {
        // Starts the service before binding, so it keeps running beyond this binding.
        applicationContext?.startService(intent)
        return applicationContext?.bindService(intent, conn, flags) ?: false
    }

    /**
     * Needs both a stored customer uuid and an API instance; without either, no ranging starts.
     */
    override fun onBeaconServiceConnect() {
        val customer = Customer().queryFirst()
        customer?.uuid?.let { uuid ->
            val api = AltimeterApi.instance
            api?.let {
                // Only the first identifier is set; the null major and minor make the region cover
                // every beacon with this uuid.
                val region = Region(uuid, null, null, null)
                // Stopping first means a reconnect does not leave the region ranged twice.
                beaconManager?.stopRangingBeaconsInRegion(region)
                beaconManager?.startRangingBeaconsInRegion(region)
                // A new notifier is added on each connect; each pass gets the beacons currently in
                // range.
                beaconManager?.addRangeNotifier { beacons, region ->
                    for (beacon in beacons) {
                        // The lookup is asynchronous and the beacon is stored only on success, so
                        // a beacon whose answer is still pending is looked up again on the next
                        // pass.
                        if (!knownBeaconEvents.containsKey(beacon)) {
                            // The second and third identifiers are sent as ints to find the event
                            // tied to this beacon.
                            api.lookupBeacon(beacon.id2.toInt(), beacon.id3.toInt())
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe ({ beaconEvent ->
                                        val controller: MeterController? = meterControllers[beaconEvent.event.meterPeriod?.meterId]
                                        if(controller != null) {
                                            knownBeaconEvents[beacon] = beaconEvent.event
                                            activity?.runOnUiThread { controller.foundBeaconEvent(beaconEvent) }
                                        }
                                    }, { error ->
                                        (activity as MainActivity).analytics.logFailedBeacon(beacon)
                                    } )
                        }
                    }

                    // Remembered beacons absent from this pass are reported lost to their meter
                    // page on the UI thread.
                    for ((beacon, event) in knownBeaconEvents) {
                        if(!beacons.contains(beacon)) {
                            activity?.runOnUiThread {
                                val controller: MeterController? = meterControllers[event.meterPeriod?.meterId]
                                controller?.lostBeaconEvent(event)
                            }
                        }
                    }

                    // Clean up: erase any event in the hash table whose beacon has not been detected
                    knownBeaconEvents = knownBeaconEvents.filter { beacons.contains(it.key) }.toMutableMap()
                }
            }
        }
    }
}
