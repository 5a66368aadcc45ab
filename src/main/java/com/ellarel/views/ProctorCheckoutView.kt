/*
 * Displays one Checkin as its checkout type, the user's first and last name and the event name.
 * Each constructor inflates proctor_checkout_view_children into this layout and binds the four
 * TextViews, which the checkin setter then overwrites on every assignment. The companion inflate
 * builds the view from proctor_checkout_view, whose root must be a ProctorCheckoutView for the
 * cast to pass.
 */
package com.ellarel.views

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.ellarel.R
import com.ellarel.api.models.Checkin

class ProctorCheckoutView : RelativeLayout {

    var checkin: Checkin? = null
        set (checkin) {
            field = checkin

            // Only the checkout type has a fallback: a null checkin or checkOutType shows "None",
            // while the other labels take whatever the null-safe chain yields.
            checkoutType?.text = checkin?.checkOutType ?: "None"
            firstName?.text = checkin?.user?.firstName
            lastName?.text = checkin?.user?.lastName
            eventName?.text = checkin?.event?.eventName
        }
    private var checkoutType: TextView? = null
    private var firstName: TextView? = null
    private var lastName: TextView? = null
    private var eventName: TextView? = null

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.proctor_checkout_view_children, this, true)
        setupChildren()
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.proctor_checkout_view_children, this, true)
        setupChildren()
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.proctor_checkout_view_children, this, true)
        setupChildren()
    }
    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        LayoutInflater.from(context).inflate(R.layout.proctor_checkout_view_children, this, true)
        setupChildren()
    }

    /**
     * Runs after inflation; an id absent from the layout leaves its field null, and the setter
     * then skips that label.
     */
    fun setupChildren() {
        checkoutType = findViewById(R.id.checkout_type)
        firstName = findViewById(R.id.checkout_first_name)
        lastName = findViewById(R.id.checkout_last_name)
        eventName = findViewById(R.id.checkout_event_name)
    }

    companion object {
        fun inflate(parent: ViewGroup): ProctorCheckoutView {
            // Not attached to parent, which only provides layout params; the caller adds the view.
            return LayoutInflater.from(parent.context).inflate(R.layout.proctor_checkout_view, parent, false) as ProctorCheckoutView
        }
    }
}
