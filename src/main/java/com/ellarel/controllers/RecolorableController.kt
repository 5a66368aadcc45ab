/*
 * Base class whose recolor does nothing unless a subclass overrides it.
 */
package com.ellarel.controllers

abstract class RecolorableController : ViewBindingController() {

    open fun recolor() {

    }
}
