/*
 * Shows one checkin's user name, event name, check-in time and checkout state, and lets a button
 * post a checkout for it. The checkin comes from the constructor, and onBindView fills the views
 * and wires the button. A successful checkout replaces the stored checkin with the server's copy
 * and then refills the same views. The button is enabled only while the shown checkout type is
 * None, so a finished checkout cannot be posted again from here.
 */
package com.ellarel.controllers

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.ellarel.R
import com.ellarel.api.AltimeterApi
import com.ellarel.api.models.Checkin
import com.ellarel.api.models.Event
import com.ellarel.api.models.User
import com.bluelinelabs.conductor.butterknife.bindView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CheckoutUserController : RecolorableController {
    constructor() : super()
    /**
     * The view reads the checkin as soon as it binds, so it must be supplied through this
     * constructor first.
     */
    constructor(checkin: Checkin) : this() {
        this.checkin = checkin
    }

    private val checkoutButton: Button by bindView(R.id.checkout_user_button)
    private val firstName: TextView by bindView(R.id.checkout_user_first_name)
    private val lastName: TextView by bindView(R.id.checkout_user_last_name)
    private val eventName: TextView by bindView(R.id.checkout_user_event_name)
    private val checkInTime: TextView by bindView(R.id.checkout_user_check_in_time)
    private val checkoutTime: TextView by bindView(R.id.checkout_user_checkout_time)
    private val checkoutType: TextView by bindView(R.id.checkout_user_checkout_type)

    private lateinit var checkin: Checkin

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View = inflater.inflate(R.layout.checkout_user_layout, container, false)

    override fun onBindView(view: View, savedInstanceState: Bundle?) {
        checkoutButton.setOnClickListener {
            checkoutUser(checkin)
        }
        setTextViews(checkin)
    }

    /**
     * Posts only when the checkin has no checkout type or has the type None; any other value makes
     * a click do nothing. A failure shows a dialog and leaves the checkin and the views as they
     * were.
     */
    private fun checkoutUser(checkin: Checkin) {
        if (checkin.checkOutType == null || checkin.checkOutType == "None") {
            AltimeterApi.instance?.postCheckout(checkin.id, "PROCTOR")
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe({
                        // Keeping the returned checkin makes later clicks see its checkout type,
                        // so a second click does not post again.
                        this.checkin = it
                        setTextViews(it)
                    }, {
                        AlertDialog.Builder(activity)
                                .setMessage("Checkout failed. Please try again later.")
                                .setPositiveButton("Ok", null)
                                .create()
                                .show()
                    })
        }
    }

    /**
     * Leaves every view untouched if the user, event or check-in time is missing. Times are
     * seconds and are multiplied by 1000 for Date, so 90 becomes 90000 milliseconds. They are
     * shown as twelve-hour time with an AM/PM marker in the US locale.
     */
    private fun setTextViews(checkin: Checkin) {
        val user: User = checkin.user ?: return
        val event: Event = checkin.event ?: return
        val checkInTimeUnformatted: Long = checkin.checkinTime?.toLong() ?: return
        // A missing checkout time becomes 0, but it is only displayed when a checkout type other
        // than None is present.
        val checkoutTimeUnformatted: Long = checkin.checkoutTime?.toLong() ?: 0
        val checkInDate = Date(checkInTimeUnformatted * 1000)
        val checkoutDate = Date(checkoutTimeUnformatted * 1000)
        val sdf = SimpleDateFormat("hh:mm aa", Locale.US)
        firstName.text = user.firstName
        lastName.text = user.lastName
        eventName.text = event.eventName
        checkInTime.text = sdf.format(checkInDate)
        checkoutType.text = checkin.checkOutType ?: "None"
        // The displayed type decides the state: None shows N/A and enables the button, and
        // anything else shows the checkout time and disables it.
        if (checkoutType.text == "None") {
            checkoutTime.text = "N/A"
            checkoutButton.isEnabled = true
        } else {
            checkoutTime.text = sdf.format(checkoutDate)
            checkoutButton.isEnabled = false
        }
    }
}
