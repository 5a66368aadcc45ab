package com.ellarel.controllers

/**
 * Key string that names the meter controller.
 */
const val METER_ID = "METER_CONTROLLER"
