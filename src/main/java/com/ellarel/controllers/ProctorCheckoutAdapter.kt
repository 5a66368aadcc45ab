package com.ellarel.controllers

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.ellarel.api.models.Checkin
import com.ellarel.views.ProctorCheckoutView

/*
 * Provide a suitable constructor (depends on the kind of dataset)
 */
class ProctorCheckoutAdapter :
        RecyclerView.Adapter<ProctorCheckoutViewHolder> {

    /**
     * Replaced as a whole by setCheckins and never edited in place.
     */
    private var checkins: List<Checkin>
    /**
     * Optional; a tap before one is set does nothing.
     */
    private var onClickListener: ((Checkin) -> Any)? = null

    fun setOnClickListener(listener: (Checkin) -> Any) {
        onClickListener = listener
    }

    constructor(checkins: List<Checkin>) : super() {
        this.checkins = checkins
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProctorCheckoutViewHolder {
        // Views are inflated fresh for each holder, and onBindViewHolder sets their content.
        val proctorCheckoutView = ProctorCheckoutView.inflate(parent)

        return ProctorCheckoutViewHolder(proctorCheckoutView)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ProctorCheckoutViewHolder, position: Int) {

        holder.proctorCheckoutView.checkin = checkins[position]
        // Runs after setCheckin so the children show the new checkin.
        holder.proctorCheckoutView.setupChildren()
        holder.proctorCheckoutView.setOnClickListener {
            // Reads the position captured when the row was bound, so it relies on
            // notifyDataSetChanged rebinding every row after the list changes.
            onClickListener?.invoke(checkins[position])
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return checkins.size
    }

    fun setCheckins(checkins: List<Checkin>) {
        this.checkins = checkins
        // Rebinds every row, since the whole list may differ.
        notifyDataSetChanged()
    }
}
