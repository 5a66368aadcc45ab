/*
 * Shows the upcoming events that the first stored User has RSVP'd to, and keeps the list live from
 * Realm. onBindView subscribes to that User. Each User emission disposes the current events query
 * and, if the user has RSVP ids, starts a new Event query whose results go to repopulateQueue. The
 * two Disposable fields hold these subscriptions until onDetach disposes them.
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
import com.ellarel.api.models.User
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.butterknife.bindView
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.vicpin.krealmextensions.queryAsFlowable
import io.reactivex.disposables.Disposable
import io.realm.Realm

/**
 * Tag string for this screen; it differs from EVENT_ID, the tag used when pushing an event.
 */
const val EVENT_QUEUE_ID : String = "EVENT_QUEUE_CONTROLLER"

class EventQueueController : RecolorableController()  {
    private val eventQueueList by bindView<RecyclerView>(R.id.find_events_list)

    /**
     * Replaced on every User emission and disposed just before reassignment, so only one Event
     * query feeds the list at a time.
     */
    var eventsSubscription: Disposable? = null
    var userSubscription: Disposable? = null

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.checkins_layout, container, false)
    }

    override fun onBindView(view: View, savedInstanceState: Bundle?) {
        val activity = activity as MainActivity
        activity.supportActionBar?.title = "My Event Queue"

        eventQueueList.setHasFixedSize(true)
        eventQueueList.layoutManager = LinearLayoutManager(activity)


        // Re-query the user's upcoming RSVP'd events whenever the user changes
        userSubscription = Realm.getDefaultInstance().use { realm ->
            realm.where(User::class.java).findFirst()?.asFlowable<User>()?.subscribe({
                // Null when the user has no RSVP list; each entry contributes its value field as
                // an event id.
                val rsvpIds = it.rsvpEventIds?.map { it.value }?.toTypedArray()
                // Disposed before the empty check, so a user with no RSVP ids stops list updates
                // and the list keeps its last adapter.
                eventsSubscription?.dispose()
                if (rsvpIds != null && rsvpIds.isNotEmpty()) {
                    // Keeps events in the id list whose start, in epoch seconds, is strictly after
                    // now: at 1,000,900 ms the cutoff is 1000, so a start of 1000 is dropped and
                    // 1001 is kept.
                    eventsSubscription = Event().queryAsFlowable {
                        it.`in`("eventId", rsvpIds)
                                .greaterThan("eventStart", System.currentTimeMillis() / 1000)
                    }.subscribe({
                        repopulateQueue(it)
                    }, {
                    })
                }
            }, {})
        }
        recolor()
    }

    override fun onDetach(view: View) {
        super.onDetach(view)

        // Disposing both stops further re-queries and list updates once the view is detached.
        eventsSubscription?.dispose()
        userSubscription?.dispose()
    }

    private fun repopulateQueue(events: List<Event>) {
        // Each emission installs a new adapter that holds the full current result list.
        val adapter = EventQueueAdapter(events)
        eventQueueList.adapter = adapter
        // Runs on every emission, so the divider is added only while the list has none.
        if (eventQueueList.itemDecorationCount == 0) eventQueueList.addItemDecoration(SimpleDividerItemDecoration(activity as MainActivity))

        adapter.setOnClickListener { selectEvent(it) }
    }

    private fun selectEvent(event: Event) {
        // Only the event id is passed, and the push is tagged EVENT_ID with a fade in both
        // directions.
        val eventController = EventController(event.eventId)
        router.pushController(RouterTransaction.with(eventController)
                .pushChangeHandler(FadeChangeHandler())
                .popChangeHandler(FadeChangeHandler())
                .tag(EVENT_ID)
        )
    }
}
