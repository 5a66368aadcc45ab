/*
 * Feeds a fixed list of check-ins to a RecyclerView, showing each check-in's event in an
 * EventView. A tapped event is passed to the one optional listener set through setOnClickListener.
 */
package com.ellarel.controllers

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.ellarel.api.models.Checkin
import com.ellarel.api.models.Event
import com.ellarel.views.EventView

class CheckinsAdapter(private val checkins: List<Checkin>) : RecyclerView.Adapter<CheckinsViewHolder>() {

    private var onClickListener: ((Event) -> Any)? = null

    fun setOnClickListener(listener: (Event) -> Any) {
        onClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheckinsViewHolder {
        val view = EventView.inflate(parent)
        return CheckinsViewHolder(view)
    }

    override fun onBindViewHolder(holder: CheckinsViewHolder, position: Int) {
        holder.eventView.event = checkins[position].event
        holder.eventView.setupChildren()
        holder.eventView.setOnClickListener {
            // The handler reads the list at the position captured when binding, and does nothing
            // if that check-in has no event or no listener was set.
            checkins[position].event?.let { onClickListener?.invoke(it) }
        }
    }

    override fun getItemCount(): Int = checkins.size

}
