/*
 * Tests the splash dialog fetched at launch and the push-token upload triggered from the
 * JavaScript bridge, against the HTTPS Backend in stubs/. Backend answers on its own server
 * threads, so awaitMain alternates main-looper idling with real sleeps. That lets responses arrive
 * and their main-thread follow-up run. Backend is a process-wide object, so its state carries over
 * between tests unless it is reset.
 */
package com.ixlevan.talaaghi

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.Backend
import java.time.Duration

/** The server splash and the push-token upload, against the backend stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    @Before
    fun startBackend() {
        // start() returns at once when the server is already running, so it is shared by every
        // test in the process.
        Backend.start()
        // Uploads from earlier tests are cleared so that lookups by bearer token only see this
        // test's requests.
        Backend.fcmTokens.clear()
    }

    /** Runs the main looper while the stand-in answers, until [done] holds or about 3 s have passed. */
    private fun <T> awaitMain(done: () -> T?): T? {
        // 60 rounds of 50 ms is about 3 s of real time; idle() runs only tasks already due and
        // never advances the looper clock.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idle()
            // The first non-null result ends the wait; null after all rounds means nothing
            // happened, which tests use to assert absence.
            done()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    @Test
    fun serverSplashShowsItsImageAndOpensItsLink() {
        // The %s placeholders fill is_active unquoted and image_url quoted, for example
        // format(true, url) gives "is_active": true.
        val splash = """{"is_active": %s, "image_url": "%s", "click_url": "https://example.org/offer"}"""
        Backend.splash = splash.format(true, "https://webapp.example/offer.png")
        val activity = launchMainActivity()
        val dialog = awaitMain { ShadowDialog.getLatestDialog() }!!
        // Clicking the image must open click_url in a view intent and dismiss the dialog.
        dialog.findViewById<View>(R.id.splash_image_view).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/offer", intent.action to intent.dataString)
        assertFalse(dialog.isShowing)

        launchMainActivity()
        // getLatestDialog keeps returning the earlier dialog, so it is excluded by identity until
        // a new one appears.
        val second = awaitMain { ShadowDialog.getLatestDialog().takeIf { it !== dialog } }!!
        second.findViewById<View>(R.id.close_button).performClick()
        assertFalse(second.isShowing)

        // The activity is destroyed right after setup, so a splash response arriving later must
        // not show a dialog.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        assertNull(awaitMain { ShadowDialog.getLatestDialog().takeIf { it !== second } })

        // An inactive splash, and an active one with an empty image_url, must each show no dialog.
        for ((active, image) in listOf(false to "https://webapp.example/offer.png", true to "")) {
            Backend.splash = splash.format(active, image)
            launchMainActivity()
            assertNull(awaitMain { ShadowDialog.getLatestDialog().takeIf { it !== second } })
        }
        // This click on a dismissed dialog must not throw, even though no activity can resolve the
        // intent now.
        shadowOf(activity.application).checkActivities(true)
        second.findViewById<View>(R.id.splash_image_view).performClick()
    }

    @Test
    fun loginBridgeSendsThePushTokenWithTheAuthToken() {
        val messaging = mock(FirebaseMessaging::class.java)
        `when`(messaging.token).thenReturn(Tasks.forResult("push-1"))
        // The static mock only applies inside this block, and only on this thread.
        mockStatic(FirebaseMessaging::class.java).use { statics ->
            statics.`when`<FirebaseMessaging> { FirebaseMessaging.getInstance() }.thenReturn(messaging)
            val activity = launchMainActivity()
            // Idling runs the token task's completion on the main thread, which logs the mocked
            // token.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(ShadowLog.getLogsForTag("FCM_TOKEN").any { it.msg == "Current token is: push-1" })

            val webView = activity.findViewById<WebView>(R.id.webview)
            val web = shadowOf(webView)
            // A finished dashboard page injects script that passes window.apiToken to the bridge.
            web.webViewClient.onPageFinished(webView, "https://webapp.example/app/dashboard")
            assertTrue(web.lastEvaluatedJavascript.contains("window.Android.storeAuthToken(window.apiToken)"))
            // This resets the last evaluated script, so the check below shows that a second finish
            // injects nothing.
            webView.evaluateJavascript("", null)
            web.webViewClient.onPageFinished(webView, "https://webapp.example/app/dashboard")
            assertEquals("", web.lastEvaluatedJavascript)

            val bridge = web.getJavascriptInterface("Android") as WebAppInterface
            // This runs before any auth token is stored, so it must not upload anything.
            bridge.userLoggedIn()
            shadowOf(Looper.getMainLooper()).idle()
            bridge.storeAuthToken("auth-1")
            val prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            assertEquals("auth-1", prefs.getString("auth_token", null))
            // The upload is delayed by 2 s of looper time after storeAuthToken: nothing arrives at
            // 1.9 s even after about 3 s of real waiting, and it arrives at 2.0 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
            assertNull(awaitMain { Backend.fcmTokens["auth-1"] })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            assertEquals("push-1", awaitMain { Backend.fcmTokens["auth-1"] })

            Backend.fcmTokens.clear()
            // With an auth token already stored, login uploads without the delay, because
            // awaitMain never advances the clock, and the same bearer key is reused.
            bridge.userLoggedIn()
            assertEquals("push-1", awaitMain { Backend.fcmTokens["auth-1"] })
            assertEquals(setOf("auth-1"), Backend.fcmTokens.keys)
        }
    }
}
