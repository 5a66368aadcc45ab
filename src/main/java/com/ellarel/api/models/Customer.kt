/*
 * Stores a customer's theme colours as hex strings persisted through Realm and turns them into
 * Android colour ints on demand. The color property parses every string once, on first read, into
 * a Color holder, which is then cached for the life of this instance.
 */
package com.ellarel.api.models

import io.realm.RealmObject

open class Customer : RealmObject() {

    var uuid: String? = null
    var id: Int = 0
    var customerName: String? = null
    /**
     * Colour strings are held as hex digits without a leading '#', which the parser below
     * prepends.
     */
    var primaryTextColor: String? = null
    var primaryBackgroundColor: String? = null
    var secondaryTextColor: String? = null
    var disabledTextColor: String? = null
    var dividerColor: String? = null
    var primaryColor: String? = null
    var lightPrimaryColor: String? = null
    var darkPrimaryColor: String? = null
    var accentColor: String? = null
    var lightAccentColor: String? = null
    var darkAccentColor: String? = null

    /**
     * Parsed ARGB ints mirroring the string fields; 0 means the string was null, blank, or never
     * reached because an earlier one failed to parse.
     */
    inner class Color {
        var primaryTextColor: Int = 0
        var primaryBackgroundColor: Int = 0
        var secondaryTextColor: Int = 0
        var disabledTextColor: Int = 0
        var dividerColor: Int = 0
        var primaryColor: Int = 0
        var lightPrimaryColor: Int = 0
        var darkPrimaryColor: Int = 0
        var accentColor: Int = 0
        var lightAccentColor: Int = 0
        var darkAccentColor: Int = 0
    }

    /**
     * The delegate's backing field is transient, so Realm and serializers that skip transient
     * fields leave the cached Color out. Because the value is cached, later edits to the strings
     * are not picked up.
     */
    @delegate:Transient
    val color by lazy {
        val colors = Color()
        // A single try wraps every parse, so the first malformed string ends the sequence: fields
        // parsed before it keep their values.
        try {
            if (!primaryTextColor.isNullOrBlank()) {
                // Example: "FF0000" becomes "#FF0000", which parses to 0xFFFF0000 (opaque red);
                // eight hex digits are read as AARRGGBB.
                colors.primaryTextColor = android.graphics.Color.parseColor("#$primaryTextColor")
            }
            if (!primaryBackgroundColor.isNullOrBlank()) {
                colors.primaryBackgroundColor = android.graphics.Color.parseColor("#$primaryBackgroundColor")
            }
            if (!secondaryTextColor.isNullOrBlank()) {
                colors.secondaryTextColor = android.graphics.Color.parseColor("#$secondaryTextColor")
            }
            if (!disabledTextColor.isNullOrBlank()) {
                colors.disabledTextColor = android.graphics.Color.parseColor("#$disabledTextColor")
            }
            if (!dividerColor.isNullOrBlank()) {
                colors.dividerColor = android.graphics.Color.parseColor("#$dividerColor")
            }
            if (!primaryColor.isNullOrBlank()) {
                colors.primaryColor = android.graphics.Color.parseColor("#$primaryColor")
            }
            if (!lightPrimaryColor.isNullOrBlank()) {
                colors.lightPrimaryColor = android.graphics.Color.parseColor("#$lightPrimaryColor")
            }
            if (!darkPrimaryColor.isNullOrBlank()) {
                colors.darkPrimaryColor = android.graphics.Color.parseColor("#$darkPrimaryColor")
            }
            if (!accentColor.isNullOrBlank()) {
                colors.accentColor = android.graphics.Color.parseColor("#$accentColor")
            }
            if (!lightAccentColor.isNullOrBlank()) {
                colors.lightAccentColor = android.graphics.Color.parseColor("#$lightAccentColor")
            }
            if (!darkAccentColor.isNullOrBlank()) {
                colors.darkAccentColor = android.graphics.Color.parseColor("#$darkAccentColor")
            }
        } catch (e: IllegalArgumentException) {
            // remaining colours keep their defaults
        }
        colors
    }
}
