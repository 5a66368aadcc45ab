// Stand-in for Conductor's butterknife/kotterknife view binding: that add-on is not published for
// this Conductor version, so controllers bind views through this small delegate instead.
package com.bluelinelabs.conductor.butterknife

import android.view.View
import com.bluelinelabs.conductor.Controller
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Remembers each controller's view between setup and tearDown. Conductor assigns controller.view
 * only after onCreateView returns, so bound properties read during onCreateView need this record.
 */
object ViewBinder {
    private val views = WeakHashMap<Controller, View>()

    @JvmStatic
    fun setup(controller: Controller, view: View) {
        synchronized(views) { views[controller] = view }
    }

    @JvmStatic
    fun tearDown(controller: Controller) {
        synchronized(views) { views.remove(controller) }
    }

    /** The view recorded by setup, else the view Conductor holds for the controller. */
    @JvmStatic
    fun viewOf(controller: Controller): View? = synchronized(views) { views[controller] } ?: controller.view
}

/** `val title: TextView by bindView(R.id.title)`: looked up on first read, cached per view. */
inline fun <reified V : View> Controller.bindView(id: Int): ReadOnlyProperty<Controller, V> =
        BoundView(id, V::class.java)

class BoundView<V : View>(private val id: Int, private val type: Class<V>) : ReadOnlyProperty<Controller, V> {
    private var root: WeakReference<View>? = null
    private var bound: WeakReference<V>? = null

    override fun getValue(thisRef: Controller, property: KProperty<*>): V {
        val view = ViewBinder.viewOf(thisRef) ?: throw IllegalStateException(
                "${thisRef.javaClass.simpleName}.${property.name}: the controller has no view " +
                        "(read before ViewBinder.setup or after tearDown)")
        if (root?.get() === view) bound?.get()?.let { return it }
        val found: View = view.findViewById(id) ?: throw IllegalStateException(
                "${thisRef.javaClass.simpleName}.${property.name}: no view with id ${idName(view)} in the controller's view")
        if (!type.isInstance(found)) throw IllegalStateException(
                "${thisRef.javaClass.simpleName}.${property.name}: view ${idName(view)} is a " +
                        "${found.javaClass.name}, not a ${type.name}")
        val typed = type.cast(found)!!
        root = WeakReference(view)
        bound = WeakReference(typed)
        return typed
    }

    private fun idName(view: View): String =
            try { view.resources.getResourceEntryName(id) } catch (e: Exception) { "0x" + Integer.toHexString(id) }
}
