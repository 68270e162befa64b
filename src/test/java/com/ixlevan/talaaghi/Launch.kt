package com.ixlevan.talaaghi

import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.Backend
import java.time.Duration

/**
 * The app's start (see README), not a test: Robolectric hosts MainActivity as a device would. The host's part is
 * FirebaseInitProvider's set-up and running the main looper for 5 s of app time; it prints the app's log and the screen.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        Backend.start()
        val activity = launchMainActivity()
        repeat(50) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val shown = { id: Int -> if (activity.findViewById<View>(id).visibility == View.VISIBLE) "visible" else "hidden" }
        println("== Screen after 5 s")
        println("WebView loaded: ${shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl}")
        println("Loading indicator: ${shown(R.id.initial_loading_indicator)}; content: ${shown(R.id.swipe_refresh_layout)}")
        println("Server splash dialog showing: ${ShadowDialog.getLatestDialog()?.isShowing == true}")
    }
}
