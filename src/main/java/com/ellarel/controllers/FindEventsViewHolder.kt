/*
 * Wraps an EventView as the row holder of an event list.
 */
package com.ellarel.controllers

import android.support.v7.widget.RecyclerView

import com.ellarel.views.EventView

class FindEventsViewHolder(val eventView: EventView) : RecyclerView.ViewHolder(eventView)
