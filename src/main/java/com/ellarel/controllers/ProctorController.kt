/*
 * Shows a two-page pager with ProctorBeaconController on the first page and
 * ProctorCheckoutController on the second. A TitlePageIndicator above the pager shows the page
 * titles. onBindView installs the adapter before it attaches the indicator. It then calls recolor
 * to tint the indicator with the stored Customer's primary color. If no Customer is stored, the
 * indicator keeps its default colors.
 */
package com.ellarel.controllers

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ellarel.R
import com.ellarel.activities.MainActivity
import com.ellarel.api.models.Customer
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.butterknife.bindView
import com.bluelinelabs.conductor.support.ControllerPagerAdapter
import com.vicpin.krealmextensions.queryFirst
import com.viewpagerindicator.TitlePageIndicator

const val PROCTOR_ID = "PROCTOR_CONTROLLER"

class ProctorController : RecolorableController() {

    private val viewPager by bindView<ViewPager>(R.id.proctor_view_pager)
    private val proctorIndicator by bindView<TitlePageIndicator>(R.id.proctor_indicator)

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.proctor_layout, container, false)
    }

    override fun onBindView(view: View, savedInstanceState: Bundle?) {
        //change title
        (activity as MainActivity).supportActionBar?.title = "Proctor Events"

        // The false argument tells Conductor's adapter not to save each page controller's state
        // when that page is removed.
        viewPager.adapter = object : ControllerPagerAdapter(this@ProctorController, false) {
            override fun getItem(position: Int): Controller {
                // Position 0 gives the beacon page; every other position gives the checkout page,
                // and with a count of 2 only position 1 reaches it.
                return if (position == 0) {
                    ProctorBeaconController()
                } else {
                    ProctorCheckoutController()
                }
            }

            override fun getCount(): Int {
                return 2
            }

            // The titles must follow the same position order as getItem, or the indicator labels
            // the wrong page.
            override fun getPageTitle(position: Int): String {
                return if(position == 0){
                    "Beacons"
                }else{
                    "Checkouts"
                }

            }
        }

        // This runs after the adapter is set because the indicator reads its titles and page count
        // from that adapter.
        proctorIndicator.setViewPager(viewPager)
        recolor()
    }

    override fun recolor() {
        // queryFirst returns the first stored Customer, or null when none is stored, and then no
        // color is applied.
        val customer: Customer? = Customer().queryFirst()
        if (customer != null) {
            proctorIndicator.setTextColor(customer.color.primaryColor)
            proctorIndicator.setFooterColor(customer.color.primaryColor)
            proctorIndicator.setSelectedColor(customer.color.primaryColor)
        }
    }


}
