/*
 * Fixes the order in which a Conductor controller builds its view. The subclass inflates the view,
 * then ViewBinder connects its bindView properties to that view, then the subclass's onBindView
 * runs. onDestroyView tears the bindings down again.
 */
package com.ellarel.controllers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bluelinelabs.conductor.RestoreViewOnCreateController
import com.bluelinelabs.conductor.butterknife.ViewBinder

abstract class ViewBindingController : RestoreViewOnCreateController {

    constructor() : super()
    constructor(args: Bundle?) : super(args)

    abstract fun inflateView(inflater: LayoutInflater, container: ViewGroup): View

    abstract fun onBindView(view: View, savedInstanceState: Bundle?)

    /**
     * Declared final so subclasses cannot reorder inflate, bind and onBindView.
     */
    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup,
                              savedInstanceState: Bundle?): View {
        val view = inflateView(inflater, container)
        // This must come before onBindView, which reads bindView properties that only resolve
        // after setup.
        ViewBinder.setup(this, view)
        onBindView(view, savedInstanceState)
        return view
    }

    override fun onDestroyView(view: View) {
        ViewBinder.tearDown(this)
    }

}
