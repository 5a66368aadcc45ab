/*
 * Broadcasts a Bluetooth beacon for one event and refreshes its identifiers from the server every
 * 30 seconds while the user keeps it on. The button flips between enableBeacon and disableBeacon,
 * and enabling schedules getNewBeacon on a one-thread executor. Each reply goes to setBeacon on
 * the main thread, which restarts advertising with the customer's uuid and the beacon's major and
 * minor values. Disabling, a failed request or detaching the view stops advertising, drops the
 * pending request and shuts the executor. The transmitter only exists after onBindView, so
 * setBeacon has no transmitter to act on before then.
 */
package com.ellarel.controllers

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.ellarel.R
import com.ellarel.activities.MainActivity
import com.ellarel.api.AltimeterApi
import com.ellarel.api.models.Beacon
import com.ellarel.api.models.Customer
import com.ellarel.api.models.Event
import com.bluelinelabs.conductor.butterknife.bindView
import com.vicpin.krealmextensions.queryFirst
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.BeaconTransmitter
import org.altbeacon.beacon.Beacon as AltBeacon

class EventBeaconController : RecolorableController {
    var beaconEnabled: Boolean = false
    private val eventName: TextView by bindView(R.id.event_name)
    private val beaconStatus: TextView by bindView(R.id.beacon_status)
    private val toggleButton: Button by bindView(R.id.toggle_beacon)

    /**
     * Read once from local storage when the controller is built. Without a customer nothing is
     * ever advertised and recolor leaves the button alone.
     */
    private val customer: Customer? = Customer().queryFirst()
    private var beaconTransmitter: BeaconTransmitter? = null
    /**
     * A single thread means refresh ticks never overlap. disableBeacon shuts it down and
     * enableBeacon replaces it.
     */
    private var executor = ScheduledThreadPoolExecutor(1)
    private var beacon: Beacon? = null
    private var beaconRequest: Disposable? = null
    private var event: Event? = null

    constructor() : super()

    constructor(event: Event) : this() {
        this.event = event
    }

    /**
     * A null beacon is how disableBeacon asks for advertising to stop.
     */
    private fun setBeacon(beacon: Beacon?) {
        if (beacon == null || customer == null) {
            beaconTransmitter?.stopAdvertising()
            return
        }

        Log.d("BCON", "Starting Beacon")

        val altBeacon = AltBeacon.Builder()
                .setId1(customer.uuid)
                .setId2(beacon.major.toString())
                .setId3(beacon.minor.toString())
                .setManufacturer(0x004C)
                .setTxPower(-59).build()

        // Stopping first switches the running advertisement to the new identifiers instead of
        // starting a second one.
        beaconTransmitter?.stopAdvertising()
        beaconTransmitter?.startAdvertising(altBeacon)
    }

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View = inflater.inflate(R.layout.event_beacon_layout, container, false)

    override fun onBindView(view: View, savedInstanceState: Bundle?) {
        val activity = activity as MainActivity

        eventName.text = event?.eventName
        toggleButton.setOnClickListener {
            toggleBeacon()
        }

        val parser: BeaconParser = BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24")
        beaconTransmitter = BeaconTransmitter(activity, parser)
        recolor()
    }

    private fun toggleBeacon() {
        if (beaconEnabled) {
            disableBeacon()
        } else {
            enableBeacon()
        }
    }

    private fun enableBeacon() {
        beaconEnabled = true
        beaconStatus.text = applicationContext?.getText(R.string.beacon_enabled)
        toggleButton.text = applicationContext?.getText(R.string.stop_beacon)

        // A shut-down executor rejects new tasks, so enabling again after a disable needs a fresh
        // one.
        if (executor.isShutdown) {
            executor = ScheduledThreadPoolExecutor(1)
        }

        // There is no initial delay: a beacon left on for 65 seconds makes requests at 0, 30 and
        // 60 seconds.
        executor.scheduleAtFixedRate(this::getNewBeacon, 0, 30, TimeUnit.SECONDS)
    }

    private fun getNewBeacon() {
        // Without an event id the function returns before any request, so the previous beacon
        // keeps advertising. Only the latest request is kept for disableBeacon to dispose.
        beaconRequest = AltimeterApi.instance?.generateBeacon(this.event?.eventId ?: return)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(this::setBeacon, {
                    // Any error is treated as the checkin window closing: the beacon stops and
                    // this screen is popped from the router.
                    Toast.makeText(activity, "The event checkin window has closed.", Toast.LENGTH_LONG).show()
                    disableBeacon()
                    router.popController(this)
                })
    }


    private fun disableBeacon() {
        beaconEnabled = false
        beaconStatus.text = applicationContext?.getText(R.string.beacon_disabled)
        toggleButton.text = applicationContext?.getText(R.string.start_beacon)
        setBeacon(null)
        // A beacon still on its way must not start advertising again.
        beaconRequest?.dispose()
        executor.shutdownNow()
    }

    /**
     * From Lollipop on, the button's background drawable is tinted; older versions replace the
     * background with the plain primary color.
     */
    override fun recolor() {
        if (customer != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toggleButton.background.setTint(customer.color!!.primaryColor)
            } else {
                toggleButton.setBackgroundColor(customer.color!!.primaryColor)
            }
        }
    }

    /**
     * Leaving the screen stops advertising and the timer, whatever the button state.
     */
    override fun onDetach(view: View) {
        disableBeacon()
        super.onDetach(view)
    }
}
