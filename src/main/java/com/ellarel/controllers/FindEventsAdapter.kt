/*
 * Adapts a list of Events to RecyclerView rows, each an EventView inflated from the parent.
 * Binding sets the row's event, calls setupChildren and wires a click that forwards that
 * position's event to the optional listener. setEvents swaps the list and redraws every row.
 */
package com.ellarel.controllers

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.ellarel.api.models.Event
import com.ellarel.views.EventView

class FindEventsAdapter(private var events: List<Event>) : RecyclerView.Adapter<FindEventsViewHolder>() {
    /**
     * Stays null until setOnClickListener is called, so earlier clicks do nothing; the callback's
     * return value is ignored.
     */
    private var onClickListener : ((Event) -> Any)? = null

    fun setOnClickListener(listener : (Event) -> Any){
        onClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FindEventsViewHolder {
        val eventView = EventView.inflate(parent)
        return FindEventsViewHolder(eventView)
    }

    override fun onBindViewHolder(holder: FindEventsViewHolder, position: Int) {
        holder.eventView.event = events[position]
        holder.eventView.setupChildren()
        holder.eventView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                onClickListener?.invoke(events[position])
            }
        })
    }



    override fun getItemCount(): Int  = events.size

    fun setEvents(events: List<Event>) {
        this.events = events
        notifyDataSetChanged()
    }

}
