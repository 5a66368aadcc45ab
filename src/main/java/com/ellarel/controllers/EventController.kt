/*
 * Shows one event as a two-page pager, info and map, with a main floating button that fans out
 * share, navigate and RSVP buttons, tinted with the customer's accent color when a customer is
 * stored. onBindView finds the event id and loads the event from local Realm storage. Only if the
 * event is found does it build the pager, colors and listeners and subscribe to the first stored
 * user. Each user emission sets the RSVP icon and click action from the user's RSVP event ids.
 * RSVP and un-RSVP calls go to the API; on success updateUser fetches the profile user again and
 * saves it to Realm, and the user subscription lives until onDetach.
 */
package com.ellarel.controllers

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.ellarel.R
import com.ellarel.activities.MainActivity
import com.ellarel.api.AltimeterApi
import com.ellarel.api.models.Customer
import com.ellarel.api.models.Event
import com.ellarel.api.models.RsvpEvent
import com.ellarel.api.models.User
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.butterknife.bindView
import com.bluelinelabs.conductor.support.ControllerPagerAdapter
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.save
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

/**
 * Tag the router gives the event screen.
 */
const val EVENT_ID: String = "EVENT_CONTROLLER"

class EventController : RecolorableController {

    companion object {
        @Suppress("PropertyName", "unused")
        private val TAG = "EventController"
    }

    var userSubscription: Disposable? = null

    val viewPager: ViewPager by bindView(R.id.view_pager)
    val fab: FloatingActionButton by bindView(R.id.fab)
    val shareFab: FloatingActionButton by bindView(R.id.event_info_share_button)
    val navFab: FloatingActionButton by bindView(R.id.event_info_navigate_button)
    val rsvpFab: FloatingActionButton by bindView(R.id.event_info_rsvp_button)

    /**
     * Set by the id constructor or restored from args in onBindView; while it is null nothing is
     * shown.
     */
    var eventId: Int? = null
    private var isFabOpen = false
    /**
     * When true, animateFab neither animates the RSVP button nor changes whether it is clickable.
     * hideRsvp must run before the first open to have an effect.
     */
    var hideRsvp = false

    @Suppress("unused")
    constructor(eventId: Int) : this() {
        this.eventId = eventId
        args.putInt("event_id", eventId)
    }

    constructor() : super()

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.event_layout, container, false)
    }

    @Suppress("NestedLambdaShadowedImplicitParameter")
    override fun onBindView(view: View, savedInstanceState: Bundle?) {
        val mainActivity = activity as MainActivity
        // A controller the framework recreated gets its id from its arguments.
        eventId = eventId ?: args.get("event_id") as Int?
        eventId?.let { eventId ->
            val event = Event().queryFirst { it.equalTo("eventId", eventId) }

            event?.let {
                setupAdapter(eventId)
                recolor()
                setFabOnClickListeners(event)

                // User profile/rsvp subscription
                userSubscription = Realm.getDefaultInstance().use { realm ->
                    realm.where(User::class.java).findFirst()?.asFlowable<User>()?.subscribe({ user ->
                        rsvpFab.isClickable = true
                        // Rebuilt on every emission. For stored ids 3 and 7 and event 7, the close
                        // icon shows and a click un-RSVPs; a null list counts as not RSVP'd.
                        val rsvpIds = user.rsvpEventIds?.map { it.value }
                        if (rsvpIds?.contains(event.eventId) == true) {
                            rsvpFab.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.ic_close_black_24dp))
                        } else {
                            rsvpFab.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.ic_date_range_black_24dp))
                        }

                        // Replaced on each emission so the click uses the latest ids. The button
                        // turns unclickable on click and becomes clickable again only at the next
                        // user emission.
                        rsvpFab.setOnClickListener { view ->
                            rsvpFab.isClickable = false

                            if (rsvpIds?.contains(event.eventId) == true) {
                                unRsvp(user, event)
                            } else {
                                rsvp(user, event)
                            }
                        }
                    }, {})
                }
            }
        }
    }

    /**
     * Ends the user subscription so no emission touches this controller's views after it detaches.
     */
    override fun onDetach(view: View) {
        super.onDetach(view)
        userSubscription?.dispose()
    }

    private fun setupAdapter(eventId: Int) {
        // There are two pages: position 0 is the info controller and every other position is the
        // map, and both get the same event id.
        viewPager.adapter = object : ControllerPagerAdapter(this@EventController, false) {
            override fun getItem(position: Int): Controller {
                if (position == 0) {
                    return EventInfoController(eventId)
                } else {
                    return EventMapController(eventId)
                }
            }

            override fun getPageTitle(position: Int): CharSequence {
                return if (position == 0) "Event Info" else "Event Map"
            }

            override fun getCount(): Int {
                return 2
            }
        }
    }

    private fun setFabOnClickListeners(event: Event) {
        // The main button only opens or closes the other three.
        fab.setOnClickListener {
            animateFab()
        }

        // Sends the event description as plain text with ACTION_SEND.
        shareFab.setOnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, event.eventDescription)
            sendIntent.type = "text/plain"
            startActivity(sendIntent)
        }

        navFab.setOnClickListener {
            // Builds a navigation URI from the event coordinates; for example, latitude 40.5 and
            // longitude -74.2 give google.navigation:q=40.5,-74.2.
            val navigationIntent = Intent(Intent.ACTION_VIEW)
            navigationIntent.setData(Uri.parse("google.navigation:q=" + event.location?.latitude + "," + event.location?.longitude))
            startActivity(navigationIntent)
        }
    }

    /**
     * An event without a series id is RSVP'd alone. For a series, a dialog offers the options in
     * rsvp_options: item 0 RSVPs this event and any other item RSVPs every stored event in the
     * series, while Cancel sends nothing.
     */
    internal fun rsvp(user: User, event: Event) {
        if (event.eventSeriesId == null) {
            rsvpSingleEvent(user, event)
        } else {
            // provide dialog with options to rsvp to this or all events in series.
            val rsvpDialog = AlertDialog.Builder(activity)

            rsvpDialog.setTitle("RSVP to this event or all recurring events?")
                    .setNegativeButton("Cancel", null)
                    .setItems(R.array.rsvp_options) { dialog, which ->
                        if (which == 0) {
                            rsvpSingleEvent(user, event)
                        } else {
                            rsvpRecurringEvents(user, event)
                        }
                    }
            rsvpDialog.create().show()
        }
    }

    /**
     * Sends one RSVP made of this user id and event id under the user's username; with no username
     * nothing is sent. Success refreshes the user, and failure is ignored.
     */
    private fun rsvpSingleEvent(user: User, event: Event) {
        val rsvp = RsvpEvent(user.userId, event.eventId)
        user.username?.let {
            AltimeterApi.instance?.rsvpToEvent(it, rsvp)?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe({
                updateUser()
            },
                    {})
        }
    }

    private fun rsvpRecurringEvents(user: User, event: Event) {
        // Works only on events already in local storage that share the series id, this one
        // included. Each gets its own request and refresh, so three matching events mean three
        // RSVPs and three user fetches.
        Event().queryAll().filter { it.eventSeriesId != null }.filter { it.eventSeriesId == event.eventSeriesId }.forEach {
            rsvpSingleEvent(user, it)
        }
    }

    /**
     * Removes the RSVP for this event only, even when it belongs to a series. Success refreshes
     * the user as rsvp does.
     */
    internal fun unRsvp(user: User, event: Event) {
        user.username?.let {
            AltimeterApi.instance?.unrsvpToEvent(it, event.eventId)?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe({
                updateUser()
            },
                    {})
        }
    }

    /**
     * Fetches the user named by the activity's profile and saves it to Realm, which is how an RSVP
     * change reaches the stored user data. Errors are dropped.
     */
    private fun updateUser() {
        val mainActivity = activity as MainActivity
        AltimeterApi.instance?.getUser(mainActivity.profile.username)?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe({ user -> user.save() }, {})
    }

    @Suppress("unused")
    fun hideRsvp() {
        hideRsvp = true
    }

    /**
     * Toggles the fan of buttons by isFabOpen. Closing makes the side buttons unclickable at once.
     * Opening makes each one clickable only when its open animation ends, so a half-shown button
     * cannot be tapped.
     */
    private fun animateFab() {
        if (isFabOpen) {
            fab.startAnimation(AnimationUtils.loadAnimation(applicationContext,
                    R.anim.rotate_backward))
            if (!hideRsvp) rsvpFab.startAnimation(AnimationUtils.loadAnimation(applicationContext,
                    R.anim.fab_top_close))
            shareFab.startAnimation(AnimationUtils.loadAnimation(applicationContext,
                    R.anim.fab_mid_close))
            navFab.startAnimation(AnimationUtils.loadAnimation(applicationContext,
                    R.anim.fab_bottom_close))
            shareFab.isClickable = false
            navFab.isClickable = false
            if (!hideRsvp) rsvpFab.isClickable = false
            isFabOpen = false
        } else {
            fab.startAnimation(AnimationUtils.loadAnimation(applicationContext,
                    R.anim.rotate_forward))
            if (!hideRsvp) rsvpFab.startAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.fab_top_open))
            shareFab.startAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.fab_mid_open))
            navFab.startAnimation(AnimationUtils.loadAnimation(applicationContext,
                    R.anim.fab_bottom_open))

            // The listener goes on the animation just started by startAnimation, so it must come
            // after that call.
            if (!hideRsvp) rsvpFab.animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    rsvpFab.isClickable = true
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })

            shareFab.animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    shareFab.isClickable = true
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })

            navFab.animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    navFab.isClickable = true
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
            isFabOpen = true
        }
    }

    override fun recolor() {
        // Without a stored customer the buttons keep their colors.
        Customer().queryFirst()?.let {
            val accentColor: Int = it.color!!.accentColor
            // There are eight state sets, seven single states and one combining them all, each
            // paired with the same accent color, so the tint stays the same in every listed state.
            // Both arrays must keep the same length.
            val fabStates = arrayOf(
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf(android.R.attr.state_checkable),
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf(android.R.attr.state_enabled),
                    intArrayOf(android.R.attr.state_window_focused),
                    intArrayOf(android.R.attr.state_focused, android.R.attr.state_pressed, android.R.attr.state_selected, android.R.attr.state_checkable, android.R.attr.state_checked,
                            android.R.attr.state_enabled, android.R.attr.state_window_focused)
            )
            val fabColorList = intArrayOf(accentColor, accentColor, accentColor, accentColor, accentColor, accentColor, accentColor, accentColor)
            val cl = ColorStateList(fabStates, fabColorList)
            fab.backgroundTintList = cl
            shareFab.backgroundTintList = cl
            navFab.backgroundTintList = cl
            rsvpFab.backgroundTintList = cl
        }

    }

}
