/*
 * Acts as the launcher. With a profile in prefs it configures the API, starts the main activity
 * and finishes. Otherwise it fetches the site options with a client of its own, lists their
 * display names as single choice, and signs in once the button's checks pass. Sign-in chains the
 * user, each of the user's meters and the customer, saving each to Realm. It writes the profile to
 * prefs only after all of them succeed, so a failure at any step leaves no stored profile and the
 * next launch comes back here.
 */
package com.ellarel.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.ellarel.R
import com.ellarel.api.AltimeterApi
import com.ellarel.api.AltimeterLoginService
import com.ellarel.api.models.LoginOption
import com.ellarel.api.models.Profile
import com.vicpin.krealmextensions.save
import com.vicpin.krealmextensions.saveAll
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The launcher: goes straight on with a stored profile, else signs the user in to one of the
 * sites that the sites list offers.
 */
class SplashActivity : AppCompatActivity() {
    /**
     * Empty until the options load; row positions in the list match indexes here, because the
     * adapter is built from the same list in the same order.
     */
    private var sites: List<LoginOption> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val stored = Profile.readFromPrefs(this)
        if (stored != null) {
            AltimeterApi.updateProfile(stored)
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_splash)
        val siteList = findViewById<ListView>(R.id.login_sites)
        val message = findViewById<TextView>(R.id.login_message)

        // The sites list has its own Retrofit client on the sites_url string, since no profile,
        // and so no site base URL, exists yet.
        Retrofit.Builder()
                .baseUrl(getString(R.string.sites_url))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AltimeterLoginService::class.java)
                .getLoginOptions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ options ->
                    sites = options
                    siteList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, options.map { it.displayName })
                    siteList.setItemChecked(0, true)
                }, { message.text = "The list of sites could not be loaded." })

        findViewById<Button>(R.id.login_button).setOnClickListener {
            val username = findViewById<EditText>(R.id.login_username).text.toString().trim()
            val token = findViewById<EditText>(R.id.login_token).text.toString().trim()
            // getOrNull gives null both before the options arrive and when no row is checked,
            // because checkedItemPosition is then -1.
            val site = sites.getOrNull(siteList.checkedItemPosition)
            when {
                site == null -> message.text = "Choose your site."
                // Both fields are trimmed first, so a field of spaces counts as empty.
                username.isEmpty() || token.isEmpty() -> message.text = "Enter your username and access token."
                else -> signIn(Profile(username, token, site.baseUrl), message)
            }
        }
    }

    private fun signIn(profile: Profile, message: TextView) {
        message.text = ""
        AltimeterApi.updateProfile(profile)
        // The !! relies on updateProfile having set the instance on the line before.
        val api = AltimeterApi.instance!!
        // Stores the user, the user's meters and the customer, which the dashboard reads when it binds.
        api.getUser(profile.username)
                .flatMap { user ->
                    user.save()
                    // The meter requests run under merge, so the list comes in the order the
                    // answers arrive, not in checkinInfo order; a null or empty checkinInfo gives
                    // an empty list at once, and the chain goes on to the customer.
                    Flowable.merge(user.checkinInfo.orEmpty().map { api.getMeter(it.id) }).toList().toFlowable()
                }
                .flatMap { meters -> meters.saveAll(); api.getCustomer() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ customer ->
                    customer.save()
                    // Stored only here, after the user, meters and customer are all saved.
                    profile.writeToPrefs(this)
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }, { message.text = "Sign-in failed: check your username and access token." })
    }
}
