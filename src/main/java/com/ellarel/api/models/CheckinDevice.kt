package com.ellarel.api.models

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import java.util.UUID

data class CheckinDevice(
    val uuid: String,
    val platform: String,
    val model: String,
    val osVersion: String,
    val appVersion: String?
) {
    companion object {
        @SuppressLint("HardwareIds")
        fun currentInfo(context: Context): CheckinDevice {
            // Reuse the stored device id, or store a newly generated one
            val sp = context.getSharedPreferences("CheckinUUID", Context.MODE_PRIVATE)
            // A new UUID is generated only when none is stored yet.
            val uuid = sp.getString("CheckinUUID", null) ?: UUID.randomUUID().toString()
            val edit = sp.edit()
            // Rewriting the same value keeps the id stable across calls and app restarts.
            edit.putString("CheckinUUID", uuid)
            edit.apply()

            // versionName may be null, which is why appVersion is nullable.
            val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            // Example: SDK 33 with release "13" gives "33-13".
            val platformVersion = "${Build.VERSION.SDK_INT}-${Build.VERSION.RELEASE}"
            val model = Build.MODEL
            return CheckinDevice(uuid, "ANDROID", model, platformVersion, appVersion)
        }
    }
}
