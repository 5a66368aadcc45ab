/*
 * Declares the REST endpoints that AltimeterApi.updateProfile turns into its stored instance.
 * Every request also carries the profile's token and request_username, which that builder's
 * interceptor adds. Each method returns an RxJava Flowable whose body Gson decodes into the stated
 * type, and nothing is sent until it is subscribed.
 */
package com.ellarel.api

import com.ellarel.api.models.Beacon
import com.ellarel.api.models.BeaconEvent
import com.ellarel.api.models.Checkin
import com.ellarel.api.models.CheckinEvent
import com.ellarel.api.models.Customer
import com.ellarel.api.models.Event
import com.ellarel.api.models.Meter
import com.ellarel.api.models.RsvpEvent
import com.ellarel.api.models.User
import io.reactivex.Flowable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AltimeterService {
    /**
     * Paths have no leading slash, so they resolve under the base URL's path rather than the host
     * root.
     */
    @GET("user/{username}")
    fun getUser(@Path("username") username: String): Flowable<User>

    /**
     * Returns meter ids as bare integers; getMeter fetches a single Meter by id.
     */
    @GET("user/{user_id}/meters")
    fun listMeters(@Path("user_id") user_id: Int): Flowable<List<Int>>

    @GET("event")
    fun listEvents(): Flowable<List<Event>>


    @GET("event/{id}")
    fun getEvent(@Path("id") id: Int): Flowable<Event>

    @GET("checkin/{id}")
    fun getCheckin(@Path("id") id: Int): Flowable<Checkin>

    @POST("rsvp/user/{username}")
    fun rsvpToEvent(@Path("username") username: String, @Body rsvp_event: RsvpEvent): Flowable<RsvpEvent>

    @DELETE("rsvp/user/{username}/event/{event_id}")
    fun unrsvpToEvent(@Path("username") username: String, @Path("event_id") event_id: Int): Flowable<List<RsvpEvent>>

    @GET("customer")
    fun getCustomer(): Flowable<Customer>

    @GET("checkin/user/{username}")
    fun listCheckins(@Path("username") username: String): Flowable<List<Checkin>>

    @POST("checkin")
    fun checkinToEvent(@Body checkin: CheckinEvent): Flowable<Checkin>

    /**
     * The type goes in the checkoutType query parameter; no request body is posted.
     */
    @POST("checkin/{id}/out")
    fun postCheckout(@Path("id") id: Int, @Query("checkoutType") type: String): Flowable<Checkin>

    @GET("event/checkinableevents/{user_id}")
    fun getCheckinableEvents(@Path("user_id") user_id: Int, @Query("latitude") latitude: Double, @Query("longitude") longitude: Double, @Query("meter_id") meter_id: Int): Flowable<List<Event>>

    /**
     * Major and minor fill two separate path segments.
     */
    @GET("beacons/major/{major}/minor/{minor}")
    fun lookupBeacon(@Path("major") major: Int, @Path("minor") minor: Int): Flowable<BeaconEvent>

    @POST("beacons/event/{event_id}")
    fun generateBeacon(@Path("event_id") event_id: Int): Flowable<Beacon>

    /**
     * With the defaults, meterId is null and Retrofit leaves it out, while binaryCheckin=false is
     * still sent.
     */
    @GET("checkin/user/{user_id}/current")
    fun getCurrentCheckins(@Path("user_id") userId: Int, @Query("meterId") meterId: Int? = null, @Query("binaryCheckin") includeBinary: Boolean = false): Flowable<List<Checkin>>

    /**
     * checkinOnly is sent as true unless the caller passes false.
     */
    @GET("proctor/user/{id}/events/active")
    fun getProctorEvents(@Path("id") id: Int, @Query("checkinOnly") checkinOnly: Boolean = true): Flowable<List<Event>>

    /**
     * Both flags are required and always sent as the query parameters show_all and validated.
     */
    @GET("checkin/event/{id}")
    fun getCheckinsForProctoredCheckout(@Path("id") id: Int, @Query("show_all") show_all: Boolean, @Query("validated") validated: Boolean): Flowable<List<Checkin>>

    @GET("meter/{meter_id}")
    fun getMeter(@Path("meter_id") meter_id: Int): Flowable<Meter>
}
