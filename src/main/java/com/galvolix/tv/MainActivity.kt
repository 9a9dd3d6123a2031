/*
 * Activity that shows the Compose UI and lets an assignable playback handler intercept key events
 * before standard dispatch.
 */
package com.galvolix.tv

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    var playbackKeyHandler: ((KeyEvent) -> Boolean)? = null

    // The playback handler sees key events first and may consume them.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A null handler makes the result null, and == true turns that into false, so standard
        // dispatch runs then and whenever the handler returns false.
        return playbackKeyHandler?.invoke(event) == true || super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { GalvoLixApp() }
    }
}
