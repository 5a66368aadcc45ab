/*
 * Feeds a fixed list of events to a RecyclerView, showing each in an EventView and passing taps to
 * one optional listener.
 */
package com.ellarel.controllers

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.ellarel.api.models.Event
import com.ellarel.views.EventView

class EventQueueAdapter(private val events: List<Event>) : RecyclerView.Adapter<EventQueueViewHolder>() {

    private var onClickListener: ((Event) -> Any)? = null

    fun setOnClickListener(listener: (Event) -> Any) {
        onClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventQueueViewHolder {
        val view = EventView.inflate(parent)
        return EventQueueViewHolder(view)
    }

    override fun onBindViewHolder(holder: EventQueueViewHolder, position: Int) {
        holder.eventView.run {
            event = events[position]
            setupChildren()
            // The listener is looked up when the tap happens, so one set after binding still
            // applies; the event is taken from the position captured at bind time.
            setOnClickListener { _ -> onClickListener?.invoke(events[position]) }
        }
    }

    override fun getItemCount() = events.size
}
