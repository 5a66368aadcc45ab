package com.ellarel.controllers

/**
 * Key used to identify this controller, such as a tag.
 */
const val EVENT_INFO_ID = "EVENT_INFO_CONTROLLER"
