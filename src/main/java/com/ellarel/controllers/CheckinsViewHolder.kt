/*
 * Holds one EventView so that CheckinsAdapter can bind events into it.
 */
package com.ellarel.controllers

import android.support.v7.widget.RecyclerView

import com.ellarel.views.EventView

class CheckinsViewHolder(val eventView: EventView) : RecyclerView.ViewHolder(eventView)
