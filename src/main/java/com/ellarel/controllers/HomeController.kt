package com.ellarel.controllers

/**
 * Key string that names the home controller.
 */
const val HOME_ID = "HOME_CONTROLLER"
