package com.ellarel.controllers

/**
 * Key under which the event controller's id value is stored.
 */
const val EVENT_ID: String = "EVENT_CONTROLLER"
