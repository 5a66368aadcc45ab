package com.ellarel

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import io.realm.Realm
import org.robolectric.Shadows.shadowOf
import server.AltimeterServer

/** Starts the server stand-in afresh and empties what the app keeps between runs in this JVM. */
fun freshStart() {
    AltimeterServer.start()
    Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.deleteAll() } }
    com.ellarel.api.AltimeterApi.instance = null
    // the expiry dialog of an earlier test must not count as showing
    com.ellarel.api.AltimeterApi::class.java.getDeclaredField("alert").apply { isAccessible = true }.set(null, null)
}

/** Runs the main looper until the condition holds, as the app's network answers arrive. */
fun idleUntil(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/** The texts that show on screen, top to bottom (an empty field shows its hint). */
fun visibleTexts(root: View): List<String> {
    val found = mutableListOf<Triple<Int, Int, String>>()
    fun walk(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            val text = if (view.text.isNullOrEmpty() && view is EditText) view.hint else view.text
            if (!text.isNullOrBlank()) {
                val at = IntArray(2).also { view.getLocationOnScreen(it) }
                found += Triple(at[1], at[0], text.toString())
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(root)
    return found.sortedWith(compareBy({ it.first }, { it.second })).map { it.third }
}
