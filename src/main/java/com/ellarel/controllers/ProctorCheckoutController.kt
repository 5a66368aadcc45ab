package com.ellarel.controllers

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ellarel.R
import com.ellarel.activities.MainActivity
import com.ellarel.api.AltimeterApi
import com.ellarel.api.models.Checkin
import com.ellarel.api.models.Event
import com.ellarel.api.models.User
import com.bluelinelabs.conductor.butterknife.bindView
import com.vicpin.krealmextensions.queryFirst

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Key string that names this controller.
 */
const val PROCTOR_CHECKOUT_ID = "PROCTOR_CHECKOUT_CONTROLLER"

/**
 * Gathers the checkins of every event the user proctors into one list and opens checkout for the
 * one tapped.
 */
class ProctorCheckoutController : RecolorableController() {

    private val swipeContainer: SwipeRefreshLayout by bindView(R.id.proctor_checkout_refresh_layout)
    private val checkoutRecycler: RecyclerView by bindView(R.id.checkout_recycler)
    private val noCheckinsFound: TextView by bindView(R.id.no_checkins_to_proctor)

    var checkoutRecyclerAdapter: ProctorCheckoutAdapter ?= null

    var currentEvents : List<Event> = listOf()
    /**
     * Shared by all the per-event requests; each one adds to it, so the list grows as the
     * responses arrive.
     */
    var currentCheckins : ArrayList<Checkin> = arrayListOf()
    /**
     * The requests of the current load; a new load or the view's end drops them.
     */
    private val requests = CompositeDisposable()
    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.proctor_checkout_layout, container, false)
    }

    override fun onBindView(view: View, savedInstanceState: Bundle?) {

        val activity = activity as MainActivity

        reloadProctorCheckouts()

        swipeContainer.setOnRefreshListener {
            reloadProctorCheckouts()
        }

        // Start with an empty checkin list
        val checkins = ArrayList<Checkin>()
        // Create adapter passing in the empty list
        checkoutRecyclerAdapter = ProctorCheckoutAdapter(checkins)
        // Attach the adapter to the recycler view to populate items
        checkoutRecycler.adapter = checkoutRecyclerAdapter
        // Set layout manager to position the items
        checkoutRecycler.layoutManager = LinearLayoutManager(activity)
        val dividerItemDecoration = SimpleDividerItemDecoration(activity)
        checkoutRecycler.addItemDecoration(dividerItemDecoration)
        checkoutRecyclerAdapter?.setOnClickListener { checkin ->
            selectCheckin(checkin)
        }

        noCheckinsFound.visibility = View.INVISIBLE
    }

    private fun reloadProctorCheckouts() {
        val user: User = User().queryFirst() ?: run { swipeContainer.isRefreshing = false; return }
        val api = AltimeterApi.instance ?: return

        // Cleared first so a refresh does not append to the last load's checkins, nor get the
        // answers of its requests.
        requests.clear()
        currentEvents = listOf()
        currentCheckins = arrayListOf()
        api.getProctorEvents(user.userId, false).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { events ->
                    currentEvents = events

                    if (currentEvents.isEmpty()) {
                        noCheckinsFound.visibility = View.VISIBLE
                        checkoutRecyclerAdapter?.setCheckins(currentCheckins)
                    } else {
                        // Collect the checkins of every proctored event into one list
                        for (event in currentEvents) {
                            // One request per event; they may finish in any order, so the order of
                            // the rows follows the order of arrival. A failed request is ignored
                            // and its checkins are just left out.
                            api.getCheckinsForProctoredCheckout(event.eventId, true, false)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(Consumer { checkins: List<Checkin> ->
                                        currentCheckins.addAll(checkins)
                                        // This is only reached after a response with no checkins
                                        // while nothing has been collected yet, and it shows the
                                        // message over an empty list.
                                        if (currentCheckins.isEmpty()) {
                                            noCheckinsFound.visibility = View.VISIBLE
                                        }
                                        else {
                                            noCheckinsFound.visibility = View.INVISIBLE
                                        }
                                        // The adapter gets the same list object that later
                                        // responses add to, and each call rebinds the whole list.
                                        checkoutRecyclerAdapter?.setCheckins(currentCheckins)
                                    }, Consumer {

                                    }).also { requests.add(it) }
                        }
                    }

                }, Consumer {
                    noCheckinsFound.visibility = View.VISIBLE
                }).also { requests.add(it) }

        // Runs right after the requests are subscribed, not when they finish, so the spinner stops
        // before any data comes in.
        swipeContainer.isRefreshing = false
    }

    override fun onDestroyView(view: View) {
        requests.clear()
        super.onDestroyView(view)
    }

    private fun selectCheckin(checkin: Checkin) {
        val activity = activity as MainActivity
        activity.goToCheckoutUserController(checkin)
    }
}
