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

        // This returns null when nothing has been saved yet or after remove has run.
        fun readFromPrefs(context: Context) : Profile?
        {
            val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val u = p.getString("username", null)
            val t = p.getString("token", null)
            val b = p.getString("baseUrl", null)

            // All three keys must be present, because a profile missing any one of them is treated
            // as no stored login.
            if(u == null || t == null || b == null)
                return null

            return Profile(u, t, b)
        }

        fun remove(context: Context)
        {
            val e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()

            with(e)
            {
                remove("username")
                remove("token")
                remove("baseUrl")
            }

            // commit() writes synchronously, so a readFromPrefs call that runs right after this
            // will not see the old values.
            e.commit()
        }
    }

    fun writeToPrefs(context: Context)
    {
        val e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()

        with(e)
        {
            putString("username", username)
            putString("token", token)
            putString("baseUrl", baseUrl)
        }
        // The three fields are committed in a single edit, so a reader never sees a partly written
        // profile.
        e.commit()
    }
}
