/*
 * Lists public Events that have not yet started, refreshes them from Realm whenever the results
 * change, and opens the tapped event. onBindView starts the query. Each emission builds a new
 * FindEventsAdapter and routes its clicks to selectEvent, which pushes an EventController. The
 * subscription lives in eventsSubscription until onDetach disposes it.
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
import com.ellarel.api.models.Event
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.butterknife.bindView
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.vicpin.krealmextensions.queryAsFlowable
import io.reactivex.disposables.Disposable

const val FIND_EVENTS_ID = "FIND_EVENTS_CONTROLLER"

class FindEventsController : RecolorableController() {
    companion object {
        private val TAG = "FindEventsController"
    }


    /**
     * Set on each onBindView and disposed in onDetach; it stays null before the first bind.
     */
    var eventsSubscription : Disposable? = null;

    internal val findEventsList by bindView<RecyclerView>(R.id.find_events_list)

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.find_events_layout, container, false)
    }

    override fun onBindView(view: View, savedInstanceState: Bundle?) {
        val activity = activity as MainActivity
        activity.supportActionBar?.title = "Find Events"

        findEventsList.setHasFixedSize(true)
        findEventsList.layoutManager = LinearLayoutManager(activity)

        // Public events that have not started yet; eventStart is in epoch seconds
        eventsSubscription = Event().queryAsFlowable {
            // Only rows with privateFlag false and eventStart strictly above the current epoch
            // second pass: 7,999 ms gives a cutoff of 7, so an event starting at 7 is left out.
            it.equalTo("privateFlag", false)
                    .greaterThan("eventStart", System.currentTimeMillis()/1000)
        }
                .subscribe({ events ->
                    val adapter = FindEventsAdapter(events)
                    findEventsList.adapter = adapter
                    // Added on the first emission only, so the divider decorations do not stack
                    // up on the same list as updates arrive.
                    if (findEventsList.itemDecorationCount == 0) findEventsList.addItemDecoration(SimpleDividerItemDecoration(activity))

                    adapter.setOnClickListener({ selectEvent(it)})
                },{

                })
        recolor()
    }

    override fun onDetach(view: View) {
        super.onDetach(view)

        eventsSubscription?.dispose()
    }

    internal fun selectEvent(event: Event) {
        // The pushed controller gets only the event id and is tagged EVENT_ID, fading in on push
        // and out on pop.
        val eventController = EventController(event.eventId)
        router.pushController(RouterTransaction.with(eventController)
                .pushChangeHandler(FadeChangeHandler())
                .popChangeHandler(FadeChangeHandler())
                .tag(EVENT_ID)
        )

    }
}
