/*
 * View holder that keeps a typed reference to the row's EventView.
 */
package com.ellarel.controllers

import android.support.v7.widget.RecyclerView
import com.ellarel.views.EventView

class EventQueueViewHolder(val eventView: EventView) : RecyclerView.ViewHolder(eventView)
