/*
 * Stores a meter as a Realm record keyed by meterId, with its name, logo URL and four color
 * strings. The color property parses those hex strings into Android color ints on first access and
 * reuses the result for that instance. It is marked Transient, so Realm does not persist its
 * delegate field.
 */
package com.ellarel.api.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Meter : RealmObject() {
    @PrimaryKey
    var meterId: Int? = null
    var meterName: String? = null
    var meterLogoUrl: String? = null
    /**
     * Held without the leading '#', which the parser prepends.
     */
    var meterPrimaryColor: String? = null
    var meterSecondaryColor: String? = null
    var paceBehindColor: String? = null
    var paceAheadColor: String? = null

    // Parsed colors; values parsed before a malformed one are kept
    @delegate:Transient
    val color by lazy {
        val color = Color()

        // One try wraps all four parses, so a malformed value skips every parse after it, and
        // those fields stay 0.
        try {
            // A null or blank string is skipped, leaving its field at 0.
            if (meterPrimaryColor.isNullOrBlank().not()) {
                color.meterPrimaryColor = android.graphics.Color.parseColor("#$meterPrimaryColor")
            }

            if (meterSecondaryColor.isNullOrBlank().not()) {
                color.meterSecondaryColor = android.graphics.Color.parseColor("#$meterSecondaryColor")
            }

            if (paceBehindColor.isNullOrBlank().not()) {
                color.paceBehindColor = android.graphics.Color.parseColor(
                    String.format(
                        "#%s",
                        paceBehindColor
                    )
                )
            }

            if (paceAheadColor.isNullOrBlank().not()) {
                color.paceAheadColor = android.graphics.Color.parseColor(
                    String.format(
                        "#%s",
                        paceAheadColor
                    )
                )
            }
        } catch (ex: IllegalArgumentException) { }

        color
    }

    inner class Color {
        /**
         * Zero means the color was absent, blank or never reached.
         */
        var meterPrimaryColor: Int = 0
        var meterSecondaryColor: Int = 0
        var paceBehindColor: Int = 0
        var paceAheadColor: Int = 0
    }
}
