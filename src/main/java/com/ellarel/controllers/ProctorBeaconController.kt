/*
 * Lists the events the stored user proctors and opens the event beacon screen for the one tapped.
 * The adapter starts empty and is filled by reloadProctorEvents, which runs on bind and on each
 * pull refresh. The empty message shows for an empty answer or an error. Pending loads are kept in
 * requests and dropped when the view is destroyed.
 */
package com.ellarel.controllers

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ellarel.R
import com.ellarel.activities.MainActivity
import com.ellarel.api.AltimeterApi
import com.ellarel.api.models.Event
import com.ellarel.api.models.User
import com.bluelinelabs.conductor.butterknife.bindView
import com.vicpin.krealmextensions.queryFirst

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

const val PROCTOR_BEACON_ID = "PROCTOR_BEACON_CONTROLLER"

class ProctorBeaconController : RecolorableController() {

    private val swipeContainer: SwipeRefreshLayout by bindView(R.id.proctor_beacon_refresh_layout)
    private val eventRecycler: RecyclerView by bindView(R.id.event_recycler)
    private val noEventsFound: TextView by bindView(R.id.no_events_found)
    /**
     * Null until onBindView creates it; the load answer fills it through setEvents.
     */
    private var eventRecyclerAdapter: FindEventsAdapter ?= null
    /**
     * The loads in flight; dropped with the view, so no answer touches a destroyed view.
     */
    private val requests = CompositeDisposable()

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.proctor_beacon_layout, container, false)
    }

    override fun onBindView(view: View, savedInstanceState: Bundle?) {

        val activity = activity as MainActivity

        // The load is started before the adapter exists, but its answer is delivered later on the
        // main thread, after this method has set the adapter.
        reloadProctorEvents()

        swipeContainer.setOnRefreshListener {
            reloadProctorEvents()
        }

        // Start with an empty event list
        val events = ArrayList<Event>()
        // Create adapter passing in the empty list
        eventRecyclerAdapter = FindEventsAdapter(events)
        // Attach the adapter to the recycler view to populate items
        eventRecycler.adapter = eventRecyclerAdapter
        // Set layout manager to position the items
        eventRecycler.layoutManager = LinearLayoutManager(activity)
        val dividerItemDecoration = SimpleDividerItemDecoration(activity)
        eventRecycler.addItemDecoration(dividerItemDecoration)
        eventRecyclerAdapter?.setOnClickListener { event ->
            selectEvent(event)
        }

        // Hidden until a load result decides whether the list is empty.
        noEventsFound.visibility = View.INVISIBLE
    }

    private fun reloadProctorEvents() {
        // With no stored user, nothing loads and the refresh spinner is cleared.
        val user: User = User().queryFirst() ?: run { swipeContainer.isRefreshing = false; return }
        // With no API instance nothing loads and the spinner stays on.
        AltimeterApi.instance?.getProctorEvents(user.userId)?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(Consumer { events ->
                    if (events.isEmpty()) {
                        noEventsFound.visibility = View.VISIBLE
                    }
                    else {
                        noEventsFound.visibility = View.INVISIBLE
                    }
                    swipeContainer.isRefreshing = false
                    eventRecyclerAdapter?.setEvents(events)
                }, Consumer {
                    noEventsFound.visibility = View.VISIBLE
                    swipeContainer.isRefreshing = false
                })?.also { requests.add(it) }
    }

    override fun onDestroyView(view: View) {
        // Drops loads still in flight so their answers never reach the destroyed view.
        requests.clear()
        super.onDestroyView(view)
    }

    /**
     * Navigation is handed to the activity, which opens the event's beacon screen.
     */
    private fun selectEvent (event: Event) {
        val activity = activity as MainActivity
        activity.goToEventBeaconController(event)
    }
}
