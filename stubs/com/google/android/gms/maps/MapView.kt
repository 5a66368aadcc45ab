// Stand-in for Google Maps' MapView and MapsInitializer: Google Play services is not on this host.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

/** An empty view holding one [GoogleMap]; getMapAsync hands it over on the main looper. */
class MapView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val map = GoogleMap()
    private val mainHandler = Handler(Looper.getMainLooper())

    var isCreated = false
        private set
    var isResumed = false
        private set

    fun onCreate(savedInstanceState: Bundle?) {
        isCreated = true
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        mainHandler.post { callback.onMapReady(map) }
    }

    fun onResume() {
        isResumed = true
    }

    fun onPause() {
        isResumed = false
    }

    fun onDestroy() {
        isCreated = false
    }
}

object MapsInitializer {
    /** Nothing to load: the stand-in map renders no tiles. */
    @JvmStatic
    fun initialize(context: Context?) {
        requireNotNull(context) { "MapsInitializer needs a context" }
    }
}
