/*
 * Displays one Event as a name, weekday, month, day of month and a time-and-location line. Every
 * constructor inflates event_view_children into this layout and then binds the child TextViews, so
 * the fields exist before event is assigned, and each assignment rewrites all five labels. The
 * companion inflate builds the view from event_view, whose root must be an EventView for the cast
 * to succeed.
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
import com.ellarel.api.models.Event
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class EventView : RelativeLayout {

    var event: Event? = null
        set (event) {
            field = event

            nameView?.text = event?.eventName
            // eventStart is in seconds
            val date = Date((event?.eventStart ?: 0L) * 1000)
            // Locale.US gives English names such as "Mon" and "Jan" on any device, while the time
            // zone stays the device default.
            weekDayView?.text = SimpleDateFormat("EE", Locale.US).format(date)
            monthView?.text = SimpleDateFormat("MMM", Locale.US).format(date)
            // The Calendar uses the same default zone, so the day number agrees with the weekday
            // and month above.
            val cal = Calendar.getInstance()
            cal.time = date
            monthDayView?.text = cal.get(Calendar.DAY_OF_MONTH).toString()
            // Twelve-hour clock with a marker, so 14:05 becomes "02:05 PM".
            val time = SimpleDateFormat("hh:mm aa", Locale.US).format(date)
            timeAndLocationView?.text = "$time, ${event?.location?.title}"
        }
    private var nameView: TextView? = null
    private var weekDayView: TextView? = null
    private var monthView: TextView? = null
    private var monthDayView: TextView? = null
    private var timeAndLocationView: TextView? = null

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.event_view_children, this, true)
        setupChildren()
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.event_view_children, this, true)
        setupChildren()
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.event_view_children, this, true)
        setupChildren()
    }
    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        LayoutInflater.from(context).inflate(R.layout.event_view_children, this, true)
        setupChildren()
    }

    /**
     * Must run after inflation; an id missing from the layout leaves its field null, and the
     * setter's safe calls then skip that label.
     */
    fun setupChildren() {
        weekDayView = findViewById(R.id.event_week_day)
        monthView = findViewById(R.id.event_month)
        monthDayView = findViewById(R.id.event_month_day)
        nameView = findViewById(R.id.event_name)
        timeAndLocationView = findViewById(R.id.event_time_and_location)
    }

    companion object {
        fun inflate(parent: ViewGroup): EventView {
            // attachToRoot is false, so parent only supplies layout params and the caller adds the
            // view itself.
            return LayoutInflater.from(parent.context).inflate(R.layout.event_view, parent, false) as EventView
        }
    }
}
