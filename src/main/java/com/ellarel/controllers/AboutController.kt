/*
 * Shows an About screen that sets the action bar title and loads a license HTML page bundled in
 * the app's assets into a web view.
 */
package com.ellarel.controllers

import android.os.Bundle
import android.support.v7.app.ActionBar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.ellarel.R
import com.ellarel.activities.MainActivity
import com.bluelinelabs.conductor.butterknife.bindView

const val ABOUT_ID = "ABOUT_CONTROLLER"

class AboutController : RecolorableController() {

    val webview by bindView<WebView>(R.id.webview)

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.about_layout, container, false)
    }

    override fun onBindView(view: View, savedInstanceState: Bundle?) {
        // The cast assumes the host is MainActivity; any other host activity would throw
        // ClassCastException here.
        val activity = activity as MainActivity
        activity.supportActionBar?.title = "About"

        webview.loadUrl("file:///android_asset/license.html")
    }
}
