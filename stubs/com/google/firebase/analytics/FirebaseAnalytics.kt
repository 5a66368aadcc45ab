// Stand-in for Firebase Analytics: Firebase's service isn't reachable from this host, so events
// go to the Android log (tag "FirebaseAnalytics") instead of being uploaded.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    /** Logs "logEvent <name> {key=value, ...}" with the keys sorted; invalid names are refused. */
    fun logEvent(name: String, params: Bundle?) {
        if (!VALID_NAME.matches(name) || RESERVED_PREFIXES.any { name.startsWith(it) }) {
            Log.e(TAG, "Invalid event name, event dropped: $name")
            return
        }
        @Suppress("DEPRECATION")
        val values = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.get(it)}" }.orEmpty()
        Log.i(TAG, "logEvent $name {$values}")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val VALID_NAME = Regex("[A-Za-z][A-Za-z0-9_]{0,39}")
        private val RESERVED_PREFIXES = listOf("firebase_", "google_", "ga_")
        private val instance by lazy { FirebaseAnalytics() }

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
