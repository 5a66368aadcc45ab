/*
 * Shows the details of one event, whose id is passed to the constructor or read back from the
 * controller's arguments. When the view is bound, that id drives a Realm query exposed as a
 * flowable. On each emission the first result fills the bound text views through populateInfo. The
 * subscription lives from onBindView until onDetach disposes it. The organizer buttons and the
 * link icon launch dial, SMS, email and browser intents built from the event last shown.
 */
package com.ellarel.controllers

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.ellarel.R
import com.ellarel.api.models.Event
import com.bluelinelabs.conductor.butterknife.bindView
import com.vicpin.krealmextensions.queryAsFlowable
import io.reactivex.disposables.Disposable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

const val EVENT_INFO_ID = "EVENT_INFO_CONTROLLER"

class EventInfoController : RecolorableController {
    val eventTitle by bindView<TextView>(R.id.event_info_title)
    val eventDate by bindView<TextView>(R.id.event_info_date)
    val eventTime by bindView<TextView>(R.id.event_info_time)
    val eventDescription by bindView<TextView>(R.id.event_info_description)
    val eventOrganizer by bindView<TextView>(R.id.event_info_organizer)
    val eventLink by bindView<ImageView>(R.id.event_info_link)
    val callButton by bindView<ImageView>(R.id.organizer_call_button)
    val textButton by bindView<ImageView>(R.id.organizer_text_button)
    val emailButton by bindView<ImageView>(R.id.organizer_email_button)
    val scrollView by bindView<ScrollView>(R.id.event_info_scroll_view)
    /**
     * Stays null when the no-argument constructor is used until onBindView reads it back. If it is
     * still null, no query runs and the views keep their layout defaults.
     */
    var eventId: Int? = null

    constructor(eventId: Int): this(){
        this.eventId = eventId
        // The "event_id" key must match the one read in onBindView.
        args.putInt("event_id", eventId)
    }

    /**
     * Assigned on each bind. It stays null if no id was available.
     */
    var eventSubscription: Disposable? = null
    constructor():super()

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.event_info_layout, container, false)
    }

    override fun onBindView(view: View, savedInstanceState: Bundle?) {
        // Events are matched on the "eventId" field; the flowable emits again on each change to
        // the query results. A controller the framework recreated gets its id from its arguments.
        eventId = eventId ?: args.get("event_id") as Int?
        eventId?.let { id ->
            eventSubscription = Event().queryAsFlowable { it.equalTo("eventId", id) }
                .subscribe({ populateInfo(it.first())}, {})
        }
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // Disposing it stops further emissions from writing into views that are no longer
        // attached. A later bind opens a new subscription.
        eventSubscription?.dispose()
    }

    fun populateInfo(event: Event) {
        // Event times are given in seconds
        val startDate = Date(event.eventStart * 1000L)
        val endDate = Date(event.eventEnd * 1000L)
        val dateFormat = SimpleDateFormat("MMMM dd, yyyy", Locale.US)
        // 12-hour clock with an AM/PM marker: 14:05 prints as 02:05 PM, in the device's default
        // time zone.
        val timeFormat = SimpleDateFormat("hh:mm aa", Locale.US)

        eventTitle.text = event.eventName
        // Only the start date is shown, even if the end falls on another day.
        eventDate.text = dateFormat.format(startDate)
        eventTime.text = timeFormat.format(startDate) + " - " + timeFormat.format(endDate)
        eventDescription.text = event.eventDescription
        eventOrganizer.text = event.contactFirstName + " " + event.contactLastName
        // INVISIBLE keeps the icon's space in the layout, unlike GONE.
        if (TextUtils.isEmpty(event.eventUrl)) eventLink.visibility = View.INVISIBLE

        // Each emission sets these listeners again, so they use the newest event's contact fields.
        callButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:" + event.contactPhoneNumber)
            startActivity(intent)
        }

        textButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("sms:" + event.contactPhoneNumber)
            startActivity(intent)
        }

        emailButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            // fromParts encodes the address as the scheme-specific part instead of parsing a
            // concatenated string.
            intent.data = Uri.fromParts("mailto", event.contactEmail, null)
            startActivity(intent)
        }

        eventLink.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(event.eventUrl)
            startActivity(intent)
        }
    }
}
