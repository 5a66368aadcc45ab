/*
 * Holds a username, token and server base URL, and saves, loads and clears them in one private
 * shared-preferences file. writeToPrefs stores all three keys, readFromPrefs rebuilds a Profile
 * only when every key is present, and remove deletes them.
 */
package com.ellarel.api.models

import android.content.Context

import java.io.Serializable

data class Profile(
        var username: String,
        var token: String,
        var baseUrl: String) : Serializable
{
    companion object
    {
        val PREFS = "com.altimeter"

        fun readFromPrefs(context: Context) : Profile?
        {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val username = prefs.getString("username", null)
            val token = prefs.getString("token", null)
            val baseUrl = prefs.getString("baseUrl", null)

            // A partial set, such as a token without a baseUrl, yields null rather than a
            // half-filled Profile.
            if(username == null || token == null || baseUrl == null)
                return null

            return Profile(username, token, baseUrl)
        }

        fun remove(context: Context)
        {
            val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()

            with(editor)
            {
                remove("username")
                remove("token")
                remove("baseUrl")
            }

            // commit writes synchronously, so the keys are gone when this returns.
            editor.commit()
        }
    }

    fun writeToPrefs(context: Context)
    {
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()

        with(editor)
        {
            putString("username", username)
            putString("token", token)
            putString("baseUrl", baseUrl)
        }
        editor.commit()
    }
}
