package com.ellarel.controllers

/**
 * Tag string for this screen; it differs from the "EVENT_CONTROLLER" tag used when pushing an
 * event.
 */
const val EVENT_QUEUE_ID : String = "EVENT_QUEUE_CONTROLLER"
