/*
 * Builds the shared Retrofit service for the signed-in profile and turns failed calls into
 * dialogs. updateProfile combines three things: an interceptor that adds the profile's token and
 * username to every request, a Gson setup that can read Realm models, and a base URL that always
 * ends in a slash. It stores the result in instance. handleError takes a Throwable from those
 * calls. A 401 wipes local data and returns the user to the splash screen, while other HTTP errors
 * show a generic dialog.
 */
package com.ellarel.api

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import com.ellarel.activities.MainActivity
import com.ellarel.activities.SplashActivity
import com.ellarel.api.models.ApiError
import com.ellarel.api.models.Profile
import com.ellarel.api.models.RealmInt
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import java.io.IOException
import kotlin.jvm.Throws
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class AltimeterApi {


    companion object {
        val TAG = "AltimeterApi"

        /**
         * Null until updateProfile runs; each call replaces it, so a reference taken earlier keeps
         * the old token and base URL.
         */
        var instance: AltimeterService? = null

        fun updateProfile(profile: Profile) {
            // Runs on every request of the client below and rebuilds its URL with token and
            // request_username appended after any query parameters the service method set.
            val intercept = Interceptor { chain ->

                val url = chain.request()
                        .url()
                        .newBuilder()
                        .addQueryParameter("token", profile.token)
                        .addQueryParameter("request_username", profile.username)
                        .build()

                chain.proceed(
                        chain.request()
                                .newBuilder()
                                .url(url)
                                .build()
                )
            }

            // Need client here for query parameters
            val client = OkHttpClient.Builder()
                    .addInterceptor(intercept)
                    .build()

            // Keeps the full generic type RealmList<RealmInt>, since the erased class alone would
            // not match the adapter registered below.
            val listType = object : TypeToken<RealmList<RealmInt>>() {
            }.type
            val gson = GsonBuilder()
                    // tell gson not to serialize realm object itself, only the fields.
                    .setExclusionStrategies(object : ExclusionStrategy {

                        override fun shouldSkipClass(clazz: Class<*>?): Boolean {
                            return false
                        }

                        // Skips only fields declared on RealmObject itself, so the fields of model
                        // subclasses are still mapped.
                        override fun shouldSkipField(f: FieldAttributes): Boolean {
                            return f.declaringClass == RealmObject::class.java
                        }
                    })
                    .registerTypeAdapter(listType, object : TypeAdapter<RealmList<RealmInt>>() {
                        @Throws(IOException::class)
                        override fun read(reader: JsonReader): RealmList<RealmInt> {
                            // deserializes array of ints to realm list directly
                            // e.g. [192, 1438] -> RealmList<RealmInt>([192, 1438])
                            // this is because gson is unable to parse [192, 1438] -> RealmList<RealmInt(192), RealmInt(1438)>
                            // otherwise
                            val realmList = RealmList<RealmInt>()
                            // The value must be a JSON array; any other token makes beginArray
                            // throw and fails the whole response.
                            reader.beginArray()
                            while (reader.hasNext()) {
                                // Elements are read with nextInt, so a fractional number or an
                                // object element throws.
                                realmList.add(RealmInt(reader.nextInt()))
                            }
                            reader.endArray()
                            return realmList
                        }

                        override fun write(out: JsonWriter?, value: RealmList<RealmInt>?) {
                            // not used
                        }
                    })
                    .create()

            // Retrofit needs a base URL ending in a slash, e.g. host/api becomes host/api/, so
            // event then resolves to host/api/event.
            val retrofit = Retrofit
                    .Builder()
                    .baseUrl(if (profile.baseUrl.endsWith("/")) profile.baseUrl else "${profile.baseUrl}/")
                    .client(client)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()

            instance = retrofit.create(AltimeterService::class.java)
        }

        /**
         * Last dialog shown, kept across calls so repeated 401s do not stack session-expired
         * dialogs.
         */
        private var alert: AlertDialog? = null

        /**
         * Only HttpException is handled; any other Throwable returns silently. The declared
         * IOException comes from reading the error body.
         */
        @Throws(IOException::class)
        fun handleError(context: Context, error: Throwable) {
            if (error is HttpException) {
                val errorResponse = error.code()
                if (errorResponse == 401) {
                    // A 401 while the previous dialog still shows skips logout and falls through
                    // to the generic dialog.
                    if (alert == null || !alert!!.isShowing) {
                        alert = AlertDialog.Builder(context)
                                .setMessage("Your session has expired! Please login again.")
                                .setPositiveButton("Ok", null)
                                .create()
                        alert?.show()

                        // Deletes every object in the default Realm in one transaction; use closes
                        // the instance afterwards.
                        Realm.getDefaultInstance().use { realm ->
                            realm.executeTransaction { it.deleteAll() }
                        }
                        // The stored profile is cleared before the splash screen opens, and the
                        // return below skips error logging.
                        Profile.remove(context)
                        context.startActivity(Intent(context, SplashActivity::class.java))
                        return
                    }
                }
                alert = AlertDialog.Builder(context)
                        .setMessage("Sorry, an error has occurred!")
                        .setPositiveButton("Ok", null)
                        .create()
                alert?.show()

                val gson = Gson()
                val errorBody = error.response()?.errorBody()
                // With no error body Gson gets null and returns null, so nothing is logged.
                val message = gson.fromJson(errorBody?.string(), ApiError::class.java)
                // Analytics lives on MainActivity, so errors from other contexts are shown but not
                // logged.
                if (message != null && context is MainActivity) {
                    context.analytics.logError(message)
                }
            }
        }
    }
}
