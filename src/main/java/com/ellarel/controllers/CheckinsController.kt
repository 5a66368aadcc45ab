/*
 * Shows the stored Realm check-ins in the reverse of the order the query returns them, and opens
 * the event of a tapped check-in. onBindView subscribes to a flowable query, and each emission
 * builds a fresh adapter with a fresh click listener. onDetach disposes that subscription, so
 * updates stop once the view is gone. Selecting a check-in pushes an EventController with its RSVP
 * hidden.
 */
package com.ellarel.controllers

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ellarel.R
import com.ellarel.activities.MainActivity
import com.ellarel.api.models.Checkin
import com.ellarel.api.models.Event
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.butterknife.bindView
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.vicpin.krealmextensions.queryAllAsFlowable

import io.reactivex.disposables.Disposable

const val CHECKINS_ID = "CHECKINS_CONTROLLER"

class CheckinsController : RecolorableController() {

    private val checkinEventsList by bindView<RecyclerView>(R.id.find_events_list)

    /**
     * Kept so that onDetach can stop the query updates.
     */
    var checkinsSubscription: Disposable? = null

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.checkins_layout, container, false)
    }

    override fun onBindView(view: View, savedInstanceState: Bundle?) {
        val activity = activity as MainActivity

        activity.supportActionBar?.title = "My Checkins"

        checkinEventsList.setHasFixedSize(true)
        checkinEventsList.layoutManager = LinearLayoutManager(activity)

        // Each emission replaces the adapter with one built from the latest results, so the list
        // follows changes to stored check-ins; the empty handler ignores errors.
        checkinsSubscription = Checkin().queryAllAsFlowable().subscribe( { result ->

            val reversed = result.reversed()
            val adapter = CheckinsAdapter(reversed)
            checkinEventsList.adapter = adapter

            // The divider is added on the first emission only, so decorations do not stack.
            if (checkinEventsList.itemDecorationCount == 0) checkinEventsList.addItemDecoration(SimpleDividerItemDecoration(activity))
            adapter.setOnClickListener { selectCheckin(it) }

        }, {   })

        recolor()
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        checkinsSubscription?.dispose()
    }

    private fun selectCheckin(checkinEvent: Event) {
        val eventController = EventController(checkinEvent.eventId)
        eventController.hideRsvp()

        // Fade handlers on both push and pop mean that going back to this list uses the same
        // transition.
        router.pushController(RouterTransaction.with(eventController)
                .pushChangeHandler(FadeChangeHandler())
                .popChangeHandler(FadeChangeHandler())
                .tag(EVENT_ID))
    }
}
