/*
 * Holds the fields that describe one error.
 */
package com.ellarel.api.models

data class ApiError(
  val status: Int,
  val error: String,
  val exception: String?,
  val message: String,
  val path: String
) {
    /**
     * A null exception appears as the text null in this string.
     */
    override fun toString() = "$path : $status $error $exception $message"
}
