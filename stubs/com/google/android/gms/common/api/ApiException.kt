// Stand-in for Play services' ApiException: Google Play services is not on this host.
package com.google.android.gms.common.api

open class ApiException(val statusCode: Int, message: String? = null) :
        Exception(if (message == null) "$statusCode" else "$statusCode: $message")
