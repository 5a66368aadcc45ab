/*
 * Immutable value pairing a user id with an event id.
 */
package com.ellarel.api.models

data class RsvpEvent(val userId: Int, val eventId: Int)
