// Stand-in for Play services' GooglePlayServicesUtil: Google Play services is not on this host.
package com.google.android.gms.common

/**
 * Only getErrorString is offered here, while the library's class also checks whether Play services
 * is available and shows error dialogs.
 */
object GooglePlayServicesUtil {
    private val names = mapOf(
            0 to "SUCCESS", 1 to "SERVICE_MISSING", 2 to "SERVICE_VERSION_UPDATE_REQUIRED",
            3 to "SERVICE_DISABLED", 4 to "SIGN_IN_REQUIRED", 5 to "INVALID_ACCOUNT",
            6 to "RESOLUTION_REQUIRED", 7 to "NETWORK_ERROR", 8 to "INTERNAL_ERROR",
            9 to "SERVICE_INVALID", 10 to "DEVELOPER_ERROR", 11 to "LICENSE_CHECK_FAILED",
            13 to "CANCELED", 14 to "TIMEOUT", 15 to "INTERRUPTED", 16 to "API_UNAVAILABLE",
            17 to "SIGN_IN_FAILED", 18 to "SERVICE_UPDATING", 19 to "SERVICE_MISSING_PERMISSION",
            20 to "RESTRICTED_PROFILE",
            1000 to "GEOFENCE_NOT_AVAILABLE", 1001 to "GEOFENCE_TOO_MANY_GEOFENCES",
            1002 to "GEOFENCE_TOO_MANY_PENDING_INTENTS")

    /** The status constant's name, e.g. 1000 -> "GEOFENCE_NOT_AVAILABLE". */
    @JvmStatic
    fun getErrorString(code: Int): String = names[code] ?: "UNKNOWN_ERROR_CODE($code)"
}
