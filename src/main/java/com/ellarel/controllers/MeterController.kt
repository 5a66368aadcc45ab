/*
 * Drives one meter's page: a progress dial comparing the user's checkins with the required pace,
 * the customer logo, and a bottom sheet offering check-in or check-out. The meter id comes from
 * the constructor or saved state; onBindView loads that meter from Realm and wires the page only
 * if it exists. Location updates and HomeController's beacon found and lost calls lead to
 * getButtonState, findEventsForCheckin and beaconEvents, which set buttonState and
 * currentCheckinEvent, mostly through updateCheckinEvent. The button's click handler then posts a
 * checkin or a checkout according to buttonState. The activity's currentCheckin holds the open
 * checkin across pages, and a companion flag records whether a meter page is attached.
 */
package com.ellarel.controllers

import android.Manifest
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.Location
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.content.PermissionChecker
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.ellarel.R
import com.ellarel.activities.MainActivity
import com.ellarel.api.AltimeterApi
import com.ellarel.api.models.BeaconEvent
import com.ellarel.api.models.Checkin
import com.ellarel.api.models.CheckinDevice
import com.ellarel.api.models.CheckinEvent
import com.ellarel.api.models.Customer
import com.ellarel.api.models.Event
import com.ellarel.api.models.Meter
import com.ellarel.api.models.User
import com.ellarel.views.AutoResizeTextView
import com.bluelinelabs.conductor.butterknife.bindView
import com.triggertrap.seekarc.SeekArc
import com.vicpin.krealmextensions.AutoIncrementPK
import com.vicpin.krealmextensions.RealmConfigStore
import com.vicpin.krealmextensions.initPk
import com.vicpin.krealmextensions.queryAsFlowable
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.realm
import com.vicpin.krealmextensions.transaction

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

const val METER_ID = "METER_CONTROLLER"

class MeterController() : RecolorableController() {
    val customerLogo: ImageView by bindView(R.id.customer_logo)
    val seekArc: SeekArc by bindView(R.id.progress_circle)
    val redBadView: SeekArc by bindView(R.id.red_bad_circle)
    val currentProgressTextView: AutoResizeTextView by bindView(R.id.text_view_progress)
    val currentStatusTextView: AutoResizeTextView by bindView(R.id.text_view_status)
    val slideUp: TextView by bindView(R.id.slide_up)
    val bottomSheet: View by bindView(R.id.bottom_sheet)
    val eventName: TextView by bindView(R.id.event_name)
    val eventTimeAndLocation: TextView by bindView(R.id.event_time_and_location)
    val checkInOrOutButton: Button by bindView(R.id.check_in_or_out_button)

    /**
     * Assigned in onBindView only when the meter exists; the methods below that touch it assume
     * that has happened.
     */
    lateinit var bottomSheetBehaviour: BottomSheetBehavior<View>
    /**
     * Stays 0 until the id constructor or onRestoreInstanceState sets it; every Realm query and
     * API call for this page uses it.
     */
    var meterId: Int = 0
    var meter: Meter? = null
    var latestLocation: Location? = null
    /**
     * First checkin-able event found near the last location; updateCheckinEvent uses it only when
     * no beacon event is waiting.
     */
    var checkinEvent: Event? = null
    /**
     * Beacon events reported in range by HomeController; the first one takes priority over the GPS
     * event.
     */
    var beaconEvents: MutableList<BeaconEvent> = mutableListOf()
    /**
     * Open checkins for this meter from the server; used only to avoid offering a beacon event the
     * user is already checked in to.
     */
    var currentCheckins: List<Checkin>? = null

    /**
     * The offer the check-in button will post. It is set only when updateCheckinEvent picks an
     * event, so otherwise it keeps its last value.
     */
    var currentCheckinEvent: CurrentCheckinEvent? = null

    /**
     * Decides what a button tap does; it starts as ERROR, where a tap only hides the sheet.
     */
    private var buttonState: ButtonState = ButtonState.ERROR

    /**
     * Realm change stream for this meter, disposed in onDetach.
     */
    var meterSubscription: Disposable? = null
    
    /**
     * Animators for the pace arc and the progress arc. Both run from 0 to a fraction that
     * setupProgressDial sets.
     */
    private val badAnimator = ValueAnimator.ofFloat(0f, 1f)
    private val animator = ValueAnimator.ofFloat(0f, 1f)

    /**
     * Pages are built with this constructor; the no-arg one is used when the framework recreates
     * the controller, and the id then comes from saved state.
     */
    constructor(meterId: Int) : this() {
        this.meterId = meterId
    }

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.meter_layout, container, false)
    }

    override fun onBindView(view: View, savedInstanceState: Bundle?) {
        // All wiring below depends on this row; with no stored meter for the id the page stays
        // blank and inert.
        val meter = Meter().queryFirst { it.equalTo("meterId", this.meterId) }
        meter?.let {
            this.meter = meter
            // Emits again whenever this meter's Realm rows change, redrawing colors and the dial
            // and re-checking the button if a location is known.
            meterSubscription = Meter().queryAsFlowable { it.equalTo("meterId", this.meterId) }.subscribe({ meterList ->
                recolor()
                setupProgressDial(meterList.first())

                this.latestLocation?.let { location ->
                    val userId = User().queryFirst()?.userId ?: -1
                    if (userId != -1) {
                        getButtonState(userId, location)
                    }
                }
            }, {

            })

            // Logo: cached file first, otherwise downloaded from the meter's logo URL
            Observable.fromCallable<Bitmap?> {
                // Loading runs on an IO thread. A cached file is used first, and the logo URL is
                // downloaded only when no cached bitmap decodes.
                this.meter?.meterName?.let { name ->
                    loadImage(name)?.let { img ->
                        return@fromCallable img
                    }
                    // The finally block closes the stream even after the early return of the
                    // decoded bitmap.
                    var stream: InputStream? = null
                    try {
                        stream = URL(this.meter?.meterLogoUrl).openConnection().getInputStream()
                        return@fromCallable BitmapFactory.decodeStream(stream)
                    } catch (e: IOException) {
                        e.printStackTrace() 
                    } finally {
                        stream?.close()
                    }
                }
                // RxJava 2 rejects a null result, so a missing name, a failed download or an
                // undecodable image ends in the error handler's placeholder.
                null
            }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ image ->
                        this.meter?.meterName?.let { name ->
                            image?.let {
                                // The bitmap is written to the cache on every success, even one
                                // that was just read from it.
                                save(it, name)
                                customerLogo.setImageBitmap(it)
                                customerLogo.maxWidth = it.width
                                customerLogo.maxHeight = it.height
                            }
                        }
                    }, {
                        // Placeholder icon shown when no logo could be produced, capped at 100 by
                        // 100.
                        customerLogo.setImageResource(R.drawable.ic_remove_circle_black_24dp)
                        customerLogo.maxWidth = 100
                        customerLogo.maxHeight = 100
                    })

            bottomSheetBehaviour = BottomSheetBehavior.from(bottomSheet)
            // Peek height is in pixels; the sheet starts hidden until an offer or open checkin
            // shows it.
            bottomSheetBehaviour.peekHeight = 150
            bottomSheetBehaviour.isHideable = true
            bottomSheetBehaviour.state = BottomSheetBehavior.STATE_HIDDEN

            recolor()

            // Draws the dial from the first query result right away, before the change stream
            // emits.
            this.meter?.let { setupProgressDial(it) }

            // One button serves both actions; buttonState, set by the state methods below, picks
            // which one runs.
            checkInOrOutButton.setOnClickListener {
                when (buttonState) {
                    ButtonState.CHECKIN -> {
                        // Builds the checkin from the offer chosen by updateCheckinEvent. A GPS
                        // offer carries latitude and longitude with null beacon fields, a beacon
                        // offer carries major and minor with null coordinates, and the time is
                        // Unix seconds. With no offer or no stored user the tap does nothing.
                        currentCheckinEvent?.let { event ->
                            User().queryFirst()?.let { user ->
                                (activity as Context).let { activity ->
                                    val checkinEvent = when (event) {
                                        is CurrentCheckinEvent.GPS -> CheckinEvent(
                                                user.userId,
                                                event.event.eventId,
                                                System.currentTimeMillis() / 1000,
                                                event.location.latitude,
                                                event.location.longitude,
                                                null,
                                                null,
                                                "GPS",
                                                CheckinDevice.currentInfo(activity)
                                        )
                                        is CurrentCheckinEvent.Beacon -> CheckinEvent(
                                                user.userId,
                                                event.event.eventId,
                                                System.currentTimeMillis() / 1000,
                                                null,
                                                null,
                                                event.beacon.major,
                                                event.beacon.minor,
                                                "BEACON",
                                                CheckinDevice.currentInfo(activity)
                                        )
                                    }
                                    // When fine location permission is missing, the permission is
                                    // requested with request code 0 and this tap posts nothing, so
                                    // the user must tap again after granting.
                                    val permissionCheck = PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                                    if (permissionCheck == PermissionChecker.PERMISSION_GRANTED) {
                                        postCheckin(checkinEvent)
                                    } else {
                                        this.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 0)
                                    }
                                }
                            }
                        }
                    }
                    ButtonState.CHECKOUT -> {
                        // Checks out the activity's current checkin; a null id shows the failure
                        // alert instead of calling the server.
                        selfCheckout((activity as MainActivity).currentCheckin?.id)
                        bottomSheetBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
                    }
                    else -> {
                        // In the ERROR state a tap only hides the sheet.
                        bottomSheetBehaviour.state = BottomSheetBehavior.STATE_HIDDEN
                    }
                }
            }
            // Loads open checkins early so a beacon offer for an event already checked in to is
            // suppressed.
            saveAllCurrentCheckins()

        }
    }

    /**
     * Posts the checkin. On success it clears the offers and then either hides the sheet or arms a
     * geofence and shows the checkout view; on failure it logs and alerts.
     */
    private fun postCheckin(checkinEvent: CheckinEvent) {
        AltimeterApi.instance?.let { api ->
            api.checkinToEvent(checkinEvent)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ checkin ->
                        saveAllCurrentCheckins()
                        // eventEnd, or 0 when the event is missing; only a positive value leads to
                        // the geofence branch.
                        val maxDuration = checkin.event?.eventEnd ?: 0
                        // Elvis binds looser than &&, so a non-null binaryCheckin is used as is,
                        // and only a null one falls back to the minAttendance test (null or 0).
                        val checkinIsAutomaticTimeOut = (checkin.event?.binaryCheckin ?: true
                                && (checkin.event?.minAttendance == null || checkin.event?.minAttendance == 0))
                        (activity as MainActivity).currentCheckin = checkin

                        // Clearing both offers before updateCheckinEvent makes it hide the sheet
                        // instead of offering the same event again.
                        beaconEvents.clear()
                        this.checkinEvent = null
                        updateCheckinEvent()
                        reloadCheckins()
                        bottomSheetBehaviour.state = BottomSheetBehavior.STATE_HIDDEN
                        // The geofence and checkout view need an attached activity, a positive
                        // end, a non-automatic checkin and a known location; with no location
                        // neither the geofence nor the alert is shown and the sheet stays hidden.
                        if (activity != null && maxDuration.toInt() > 0 && !checkinIsAutomaticTimeOut) {
                            latestLocation?.let { gps ->
                                val geofenceController = (activity as MainActivity).geofencing
                                // The geofence is added for the new checkin around the last known
                                // fix.
                                geofenceController.addGeofence(checkin, gps)
                                AlertDialog.Builder(activity)
                                        .setMessage("Please do not reboot your device or enter airplane mode as doing so may invalidate your checkin.")
                                        .setPositiveButton("Ok", null).create().show()
                                bottomSheetBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
                                // buttonState is not changed here, so it stays as it was until
                                // getButtonState or prepareForCheckoutState runs.
                                changeToCheckoutButton()
                            }
                        } else {
                            bottomSheetBehaviour.state = BottomSheetBehavior.STATE_HIDDEN
                        }
                    }, { _ -> 
                        if (activity != null) {
                            (activity as MainActivity).analytics.logFailedCheckin(checkinEvent)
                            // The alert appears only while the controller still has an activity.
                            AlertDialog.Builder(activity)
                                    .setMessage("Failed to submit checkin, please try again.")
                                    .setPositiveButton("Ok", null).create().show()
                        }
                    })
        }
    }

    /**
     * Refetches the user's checkins and writes them to the Realm configured for Checkin, or the
     * default Realm; empty answers and errors leave Realm untouched.
     */
    private fun reloadCheckins() {
        val profile = (activity as MainActivity).profile
        AltimeterApi.instance?.let { api ->
            api.listCheckins(profile.username)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ checkins ->
                        if (checkins.size > 0) {
                            val configuration = RealmConfigStore.fetchConfiguration(Checkin::class.java)
                            // Uses the configuration registered for Checkin if any, otherwise the
                            // default Realm.
                            val realm = configuration?.let { realm(configuration) } ?: Realm.getDefaultInstance()
                            realm.transaction { realm ->
                                if (checkins.first().javaClass.declaredAnnotations.filter { it.annotationClass == AutoIncrementPK::class }.isNotEmpty()) {
                                    checkins.initPk(realm)
                                }

                                checkins.forEach { checkin: Checkin ->
                                    if (realm.schema.get(checkin.javaClass.simpleName) != null) {
                                        // Classes with a primary key are upserted so a reload
                                        // replaces older rows; classes without one are inserted.
                                        if (realm.schema.get(checkin.javaClass.simpleName)?.hasPrimaryKey() ?: false) {
                                            realm.copyToRealmOrUpdate(checkin)
                                        } else {
                                            realm.copyToRealm(checkin)
                                        }
                                    } else {
                                        // Thrown inside the transaction when Checkin is not part
                                        // of the schema.
                                        throw IllegalArgumentException(checkin.javaClass.simpleName + " is not part of the schema for this Realm. Did you added realm-android plugin in your build.gradle file?")
                                    }
                                }
                            }
                        }
                    }, { _ ->
                    })
        }
    }

    /**
     * Asks the server for events the user can check in to at this location for this meter, and
     * keeps the first as checkinEvent.
     */
    private fun findEventsForCheckin(location: Location) {
        AltimeterApi.instance?.let { api ->
            User().queryFirst()?.let { user ->
                api.getCheckinableEvents(user.userId, location.latitude, location.longitude, meterId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ events ->
                            checkinEvent = events.firstOrNull()
                            // Null flags default to true here.
                            val isNotSelfcheckin = !(checkinEvent?.selfCheckin ?: true)
                            val isBeaconSelfcheckin = checkinEvent?.beaconSelfCheckin ?: true
                            // Offers the event unless it disallows self checkin while allowing
                            // beacon self checkin. Example: selfCheckin false, beaconSelfCheckin
                            // true gives isNotSelfcheckin true and isBeaconSelfcheckin true, so
                            // the sheet is not updated. With no event, the call still runs and
                            // hides the sheet unless a beacon event waits.
                            if (!isBeaconSelfcheckin || !isNotSelfcheckin) {
                                updateCheckinEvent()
                            }

                        }, { error ->
                            AltimeterApi.handleError(activity as Context, error) 
                        })
            }
        }
    }

    /**
     * Calls arriving while the page is detached are dropped, and onDetach clears the list, so
     * beacons seen before reattaching must be reported again.
     */
    fun foundBeaconEvent(beaconEvent: BeaconEvent) {
        if (isAttached) {
            reloadCheckins()
            beaconEvents.add(beaconEvent)
            updateCheckinEvent()
        }
    }

    fun lostBeaconEvent(event: Event) {
        if (isAttached) {
            // Removes every stored beacon event whose event equals the lost one, then re-picks the
            // offer.
            beaconEvents.removeAll { it.event == event }
            updateCheckinEvent()
        }
    }

    /**
     * Keeps the open checkins in memory only; updateCheckinEvent reads them and nothing is written
     * to Realm.
     */
    private fun saveAllCurrentCheckins() {
        AltimeterApi.instance?.let { api ->
            User().queryFirst()?.let { user ->
                api.getCurrentCheckins(user.userId, meterId, true)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ checkins ->
                            currentCheckins = checkins
                        }, { _ ->

                        })
            }
        }
    }

    /**
     * Chooses the offer: the first beacon event when any exists, unless the user is already
     * checked in to its event; otherwise the GPS event when both it and a location are known. It
     * then shows it in the sheet or hides the sheet.
     */
    private fun updateCheckinEvent() {
        var event: Event? = null
        val beaconEvent = beaconEvents.firstOrNull()
        if (beaconEvent != null) {
            // A match means the user is already checked in to this beacon's event, so no offer is
            // made and the sheet is hidden.
            val checkin = currentCheckins?.firstOrNull { it.event?.eventId == beaconEvent.event.eventId }
            if (checkin == null) {
                // State is checkin
                event = beaconEvent.event
                currentCheckinEvent = CurrentCheckinEvent.Beacon(beaconEvent.event, beaconEvent.beacon)
            }
        } else {
            val checkinEvent = checkinEvent
            val latestLocation = latestLocation
            if (checkinEvent != null && latestLocation != null) {
                // State is checkin
                event = checkinEvent
                currentCheckinEvent = CurrentCheckinEvent.GPS(checkinEvent, latestLocation)
            }
        }

        // The detached check keeps view changes off a page that is not attached; in that case the
        // sheet is hidden instead.
        if (event != null && isAttached) {
            // With no stored customer the method returns early and leaves the sheet and button
            // unchanged.
            val customer = Customer().queryFirst() ?: return
            // eventStart is in seconds; for example 1500000000 becomes a Date at 1500000000000 ms,
            // shown as 12-hour time such as 02:40 AM in the device's time zone.
            val checkInTime = Date(event.eventStart * 1000)
            val format = SimpleDateFormat("hh:mm aa", Locale.US)
            val time = format.format(checkInTime)
            buttonState = ButtonState.CHECKIN
            eventName.text = event.eventName 
            eventTimeAndLocation.text = "${time}, ${event.location?.title}"
            slideUp.text = "Slide Up To Check In"
            checkInOrOutButton.text = "Check In"
            checkInOrOutButton.setBackgroundColor(customer.color.primaryColor)
            // The sheet only moves from hidden to collapsed, so a sheet the user expanded stays
            // expanded.
            if (bottomSheetBehaviour.state == BottomSheetBehavior.STATE_HIDDEN) {
                bottomSheetBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        } else {
            bottomSheetBehaviour.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * The offer the check-in button posts, carrying either the location or the beacon that found
     * the event.
     */
    sealed class CurrentCheckinEvent {
        class GPS(val event: Event, val location: Location) : CurrentCheckinEvent()
        class Beacon(val event: Event, val beacon: com.ellarel.api.models.Beacon) : CurrentCheckinEvent()
    }

    /**
     * Reads the cached logo from the app's private files; a missing or unreadable file gives null.
     */
    private fun loadImage(filename: String): Bitmap? {
        val mainActivity = activity as MainActivity
        try {
            val fis = mainActivity.openFileInput("${filename}_img_data")
            return fis.use {
                BitmapFactory.decodeStream(it)
            }
        } catch (e: IOException) {
            return null
        }
    }

    /**
     * Writes the logo as PNG to a private file named after the meter, replacing any earlier one;
     * PNG ignores the quality value.
     */
    private fun save(bitmap: Bitmap, name: String) {
        val activity = activity as MainActivity
        (activity.openFileOutput("${name}_img_data", Context.MODE_PRIVATE)).use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
    }

    /**
     * Needs both a stored customer and the loaded meter; the dial uses the meter colors, and the
     * sheet and button use the customer colors.
     */
    override fun recolor() {
        val customer = Customer().queryFirst() ?: return
        val meter = meter ?: return
        val primary = meter.color.meterPrimaryColor
        val secondary = meter.color.meterSecondaryColor
        seekArc.setProgressColor(primary)
        redBadView.setProgressColor(secondary)
        // The pace arc's track is the meter's primary color at alpha 100 out of 255.
        redBadView.setArcColor(Color.argb(100, Color.red(primary), Color.green(primary), Color.blue(primary)))
        slideUp.setBackgroundColor(customer.color.primaryColor)
        slideUp.setTextColor(customer.color.secondaryTextColor)
        // MULTIPLY tints the button's existing background rather than replacing it.
        checkInOrOutButton.background.setColorFilter(customer.color.primaryColor, PorterDuff.Mode.MULTIPLY)
        checkInOrOutButton.setTextColor(customer.color.secondaryTextColor)
    }

    /**
     * Starts the dial animations only if they are not already running, and marks a meter page as
     * open.
     */
    override fun onAttach(view: View) {
        if (!badAnimator.isStarted) {
            badAnimator.start()
            animator.start()
        }
        controllerIsOpen = true
    }

    /**
     * Stops the Realm stream and animations and forgets beacon events, and clears the shared open
     * flag.
     */
    override fun onDetach(view: View) {
        meterSubscription?.dispose()
        badAnimator.end()
        animator.end()
        beaconEvents.clear()
        controllerIsOpen = false
    }

    /**
     * Ignored while detached. A null location still reloads checkins but skips the button check.
     */
    fun onLocationUpdated(location: Location?) {
        if (isAttached) {
            // Refreshes stored checkins on every update.
            reloadCheckins()
            location?.let { loc ->
                (User().queryFirst())?.let { user ->
                    getButtonState(user.userId, loc)
                    // Stored only when a user exists; the findEventsForCheckin answer that
                    // getButtonState may lead to reads this field in updateCheckinEvent.
                    latestLocation = loc
                }
            }
        }
    }

    /**
     * Fills the sheet with the open checkin's event and check-in time. It returns without changes
     * when the customer, the current checkin, its checkinTime or its event is missing.
     */
    private fun changeToCheckoutButton() {
        val mainActivity = activity as MainActivity
        val customer = Customer().queryFirst() ?: return
        val checkin = mainActivity.currentCheckin
        val checkInTimeSeconds = checkin?.checkinTime ?: return
        val event = checkin.event ?: return
        // checkinTime is in seconds and is converted to milliseconds for Date.
        val checkInTime = Date(checkInTimeSeconds.toLong() * 1000)
        val format = SimpleDateFormat("hh:mm aa", Locale.US)
        val time = format.format(checkInTime)
        eventName.text = event.eventName
        eventTimeAndLocation.text = "${time}, ${event.location?.title}"
        slideUp.text = "Slide Up To Check Out"
        checkInOrOutButton.text = "Check Out"
        checkInOrOutButton.setBackgroundColor(customer.color.accentColor)
        if (bottomSheetBehaviour.state == BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheetBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * CHECKIN posts currentCheckinEvent, CHECKOUT checks out the activity's current checkin, and
     * ERROR only hides the sheet.
     */
    enum class ButtonState {
        CHECKIN, CHECKOUT, ERROR
    }

    /**
     * Decides between check-in and check-out from the user's open checkins for this meter; a
     * request error sets ERROR and hides the sheet.
     */
    private fun getButtonState(userId: Int, location: Location) {
        AltimeterApi.instance?.let { api ->
            api.getCurrentCheckins(userId, meterId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ checkins ->
                        if (!checkins.isEmpty()) {
                            // Only the last returned checkin is considered.
                            val checkin = checkins.last()
                            // eventEnd is in seconds and is scaled to milliseconds to compare with
                            // the clock.
                            val updatedEventEndTimestamp = (checkin.event?.eventEnd ?: (1000 * (System.currentTimeMillis() - 8000))) * 1000
                            val eventIsOver = updatedEventEndTimestamp < System.currentTimeMillis()
                            val minAttendance = checkin.event?.minAttendance
                            // With this grouping the value is binaryCheckin, or false when it is
                            // null.
                            val checkinIsAutomaticTimeOut = (checkin.event?.binaryCheckin
                                    ?: false && (minAttendance == null || minAttendance == 0))
                            // Any checkout type other than none, compared case-insensitively,
                            // means the checkin is already closed.
                            val checkinIsManual = checkin.checkOutType != null && checkin.checkOutType?.toLowerCase() != "none"
                            val activity = activity as MainActivity
                            // An open, non-binary checkin shows checkout while its event runs;
                            // once the end has passed, it is checked out automatically by time.
                            if (!checkinIsManual && !checkinIsAutomaticTimeOut) {
                                if (checkinIsManual || !eventIsOver) {
                                    prepareForCheckoutState(checkin)
                                } else {
                                    timeCheckout(checkin.id, checkin, location)
                                }
                            } else {
                                prepareForCheckinState(location)
                                // A checkin closed by a proctor also has its geofence removed,
                                // keyed by the checkin id.
                                if (checkin.checkOutType?.toLowerCase() == "proctor") {
                                    activity.geofencing.removeGeofence(checkin.id.toString())
                                }
                            }
                        } else {
                            prepareForCheckinState(location)
                        }
                    }, { _ ->
                        buttonState = ButtonState.ERROR
                        // Assumes onBindView set bottomSheetBehaviour.
                        bottomSheetBehaviour.state = BottomSheetBehavior.STATE_HIDDEN
                    })
        }
    }

    /**
     * A null id shows the failure alert without calling the server.
     */
    private fun selfCheckout(checkinId: Int?) {
        if (checkinId == null) {
            sendFailedCheckoutAlert()
        } else {
            val api = AltimeterApi.instance ?: return
            // Posts a MANUAL checkout, then drops the geofence and hides the sheet.
            api.postCheckout(checkinId, "MANUAL")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ checkin ->
                        val activity = activity as MainActivity
                        activity.geofencing.removeGeofence(checkin.id.toString())
                        // The activity keeps the returned, now closed, checkin as its current one.
                        activity.currentCheckin = checkin
                        bottomSheetBehaviour.state = BottomSheetBehavior.STATE_HIDDEN
                    }, { _ ->
                        sendFailedCheckoutAlert()
                    })
        }
    }

    /**
     * Posts a TIME checkout for a checkin whose event has ended.
     */
    private fun timeCheckout(id: Int, currentCheckin: Checkin, location: Location) {
        val api = AltimeterApi.instance ?: return
        val activity = activity as MainActivity
        api.postCheckout(id, "TIME")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ checkin ->
                    prepareForCheckinState(location)
                    // The activity's current checkin is cleared only when the returned checkin
                    // equals the one passed in; a failure keeps the checkout view.
                    if (checkin == currentCheckin) {
                        activity.currentCheckin = null
                    }
                }, { _ ->
                    prepareForCheckoutState(currentCheckin)
                })
    }

    /**
     * buttonState is set before events load; findEventsForCheckin then decides whether the sheet
     * shows.
     */
    private fun prepareForCheckinState(location: Location) {
        buttonState = ButtonState.CHECKIN
        findEventsForCheckin(location)
    }

    /**
     * Records the open checkin on the activity first, because changeToCheckoutButton reads it from
     * there.
     */
    private fun prepareForCheckoutState(currentCheckin: Checkin?) {
        val activity = activity as MainActivity
        buttonState = ButtonState.CHECKOUT
        // Can also set null when a caller passes a null checkin.
        activity.currentCheckin = currentCheckin
        changeToCheckoutButton()
        if (bottomSheetBehaviour.state == BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheetBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * Uses the controller's activity; this is only reached from this page's own button and request
     * callbacks.
     */
    private fun sendFailedCheckoutAlert() {
        AlertDialog.Builder(activity)
                .setMessage("The checkout failed. Please try again later.")
                .setPositiveButton("Ok", null).create().show()
    }

    /**
     * Needs a stored user with checkinInfo for this meter; otherwise the dial is left as it is.
     */
    private fun setupProgressDial(meter: Meter) {
        val user: User = User().queryFirst() ?: return
        // Matches checkinInfo entries by id against the meter id.
        val info = user.checkinInfo?.firstOrNull { it.id == meter.meterId } ?: return
        val currentRequired = info.pace
        val currentAchieved = info.currentCheckinCount
        val totalRequired = info.requiredCheckins
        // Example: pace 3, count 5, required 10 shows 5/10 and 2 ahead of pace!
        currentProgressTextView.text = "$currentAchieved/$totalRequired"
        if (currentAchieved > currentRequired) {
            currentStatusTextView.text = "${currentAchieved - currentRequired} ahead of pace!"
        } else if (currentAchieved < currentRequired) {
            currentStatusTextView.text = "${currentRequired - currentAchieved} behind pace!"
        } else {
            currentStatusTextView.text = "Right on pace!"
        }
        // Fractions of the total: the example gives 0.5 for progress and 0.3 for the pace mark,
        // which animate to 5000 and 3000 after the 10000 scaling below.
        val progress = currentAchieved / totalRequired.toFloat()
        val currentPaceMark = currentRequired / totalRequired.toFloat()
        // Running animations are cancelled and both arcs reset to 0 before they are retargeted.
        badAnimator.cancel()
        animator.cancel()
        redBadView.progress = 0
        badAnimator.setFloatValues(0f, currentPaceMark)
        // Each call adds another update listener to the same animator.
        badAnimator.addUpdateListener { updatedAnimation -> redBadView.progress = Math.round((updatedAnimation.animatedValue as Float) * 10000) }
        badAnimator.setDuration(1250).interpolator = AccelerateDecelerateInterpolator()
        seekArc.progress = 0
        animator.setFloatValues(0f, progress)
        animator.addUpdateListener { updatedAnimation -> seekArc.progress = Math.round((updatedAnimation.animatedValue as Float) * 10000) }
        animator.setDuration(1500).interpolator = AccelerateDecelerateInterpolator()
        // The pace arc runs in 1250 ms and the progress arc in 1500 ms, both easing in and out.
        badAnimator.start()
        animator.start()
    }

    /**
     * Restores the meter id that the no-arg constructor left at 0.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The key must match the one written in onSaveInstanceState.
        meterId = savedInstanceState.get("meter_id") as Int
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("meter_id", meterId)
    }

    /**
     * Every call adds another subscription to the shared stream; location errors are ignored.
     */
    fun setupLocation(observable: Observable<Location>) {
        observable.subscribe({ location ->
            onLocationUpdated(location)
        }, {

        })
    }

    /**
     * Page-open state shared by every MeterController instance.
     */
    companion object {
        /**
         * Set true by any attach and false by any detach or setToClosed, so it reflects the last
         * of those calls, not a count of open pages.
         */
        private var controllerIsOpen: Boolean = false

        private val TAG: String = "MeterController"

        fun meterControllerIsOpen() = MeterController.controllerIsOpen

        fun setToClosed() {
            MeterController.controllerIsOpen = false
        }
    }

}
