/*
 * Gson-mapped pair of display name and base URL.
 */
package com.ellarel.api.models

import com.google.gson.annotations.SerializedName

data class LoginOption(
    @SerializedName("display_name")
    val displayName: String,
    @SerializedName("base_url")
    val baseUrl: String
)
