package com.ellarel.controllers

/**
 * Key string that names the find-events controller.
 */
const val FIND_EVENTS_ID = "FIND_EVENTS_CONTROLLER"
