/*
 * Wraps a ProctorCheckoutView as a RecyclerView row holder.
 */
package com.ellarel.controllers

import android.support.v7.widget.RecyclerView
import com.ellarel.views.ProctorCheckoutView

class ProctorCheckoutViewHolder(val proctorCheckoutView: ProctorCheckoutView) : RecyclerView.ViewHolder(proctorCheckoutView) {
}
