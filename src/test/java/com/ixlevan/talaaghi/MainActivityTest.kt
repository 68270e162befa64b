/*
 * Robolectric tests that drive MainActivity through its WebView shadow. Each test calls the
 * WebView's client callbacks, the "Android" JavaScript bridge and the back dispatcher directly. It
 * then checks the visible effects: the loaded URL, view visibility, started intents, toasts and
 * log lines. launchMainActivity is shared with Launch and ServerJobsTest, so every caller gets the
 * same provider-then-activity start order.
 */
package com.ixlevan.talaaghi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** Launches MainActivity as the host would: FirebaseInitProvider set up first, as a device does. */
fun launchMainActivity(): MainActivity {
    // The provider has to be attached before the activity is built, because it sets up Firebase
    // for the whole application; the authority is the application id plus ".firebaseinitprovider".
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.ixlevan.talaaghi.firebaseinitprovider")
    // setup() runs create, start and resume, so the layout is inflated and the first load has been
    // requested when this returns.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and WebView.
     */
    private val activity = launchMainActivity()
    private val webView = activity.findViewById<WebView>(R.id.webview)
    private val web = shadowOf(webView)

    @Test
    fun launchSecuresTheScreenAndLoadsTheWebApp() {
        assertEquals("https://webapp.example/app", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("Android") is WebAppInterface)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith("TalaaghiAndroidApp"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        // Infix and binds tighter than !=, so this checks that the FLAG_SECURE bit is set.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // This is integer division: a screen 320 px wide gives 80 px for the loading image.
        val quarter = activity.resources.displayMetrics.widthPixels / 4
        assertEquals(quarter, activity.findViewById<View>(R.id.loading_image).layoutParams.width)
    }

    @Test
    fun loadingIndicatorHandsOverAfterFourSecondsOrTheFirstPage() {
        // This second activity never gets onPageFinished, so only its timed fallback can hide its
        // indicator.
        val fallback = launchMainActivity()
        web.webViewClient.onPageFinished(webView, "https://webapp.example/app")
        // Only 2 s have passed, so the fallback is still loading while the first activity has
        // already handed over on its finished page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(View.VISIBLE, fallback.findViewById<View>(R.id.initial_loading_indicator).visibility)
        val assertHandedOver = { screen: MainActivity ->
            assertEquals(View.GONE, screen.findViewById<View>(R.id.initial_loading_indicator).visibility)
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.swipe_refresh_layout).visibility)
        }
        assertHandedOver(activity)
        // 2 s plus 3 s is past the 4 s fallback, so the indicator is hidden without any page
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertHandedOver(fallback)
    }

    @Test
    fun pullToRefreshReloadsFromTheTopUntilThePageTurnsItOff() {
        val layout = activity.findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // SwipeRefreshLayout keeps its listener in the private field mListener, so it is read by
        // reflection to simulate a pull.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(layout, "mListener").onRefresh()
        assertEquals(1, web.reloadInvocations)
        // Refreshing is forced on so the next step can show that a finished page switches it off.
        layout.isRefreshing = true
        web.webViewClient.onPageFinished(webView, "https://webapp.example/app")
        assertFalse(layout.isRefreshing)

        // At scrollY 0 the WebView counts as unable to scroll up, which lets the pull gesture
        // start; at 40 it can, so the swipe is left to the page.
        assertFalse(layout.canChildScrollUp())
        webView.scrollY = 40
        assertTrue(layout.canChildScrollUp())

        (web.getJavascriptInterface("Android") as WebAppInterface).setRefreshEnabled(false)
        assertFalse(layout.isEnabled)
    }

    @Test
    fun onlyTheWebAppsHostStaysInTheWebView() {
        // This drops the intents queued during launch, so nextStartedActivity only sees this
        // test's navigations.
        shadowOf(activity).clearNextStartedActivities()
        // Returning false lets the WebView load the URL itself, and no intent is started.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(webView, "https://webapp.example/app/profile"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // A subdomain is a different host, so it is handed to an ACTION_VIEW intent.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, "https://shop.webapp.example/item"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://shop.webapp.example/item", intent.dataString)
        // From here, starting an intent that no activity resolves throws
        // ActivityNotFoundException; the custom scheme must still return true, so that failure is
        // handled in the client.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, "unhandled-scheme://item"))
    }

    @Test
    fun fileInputPicksAnImageAndACancelGivesNull() {
        val answers = mutableListOf<List<Uri>?>()
        val image = Uri.parse("content://media/images/7")
        // Two rounds are run: an OK result carrying an image Uri, then a cancel with no data.
        for ((resultCode, data) in listOf(Activity.RESULT_OK to Intent().setData(image), Activity.RESULT_CANCELED to null)) {
            val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
            // The chooser params are a mock whose methods return defaults, and true means the
            // activity took over the file request.
            assertTrue(web.webChromeClient!!.onShowFileChooser(webView, callback, mock(WebChromeClient.FileChooserParams::class.java)))
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            assertEquals("image/*", picker.type)
            // The result goes back through the activity's result handling, which must answer the
            // pending callback.
            shadowOf(activity).receiveResult(picker, resultCode, data)
        }
        // The order matters: the picked image comes first, then null for the cancel.
        assertEquals(listOf(listOf(image), null), answers)
    }

    @Test
    fun backClosesAModalThenGoesBackThenExitsOnASecondPress() {
        // Each press must inject the modal probe script; the page's reply is then fed to the
        // evaluateJavascript callback as a JSON-encoded string, hence the inner quotes.
        val back = { pageAnswer: String? ->
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(web.lastEvaluatedJavascript.contains("document.querySelector('.modal-manual.show')"))
            web.lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
        }
        web.setCanGoBack(true)
        // When a modal was open and closed, the press goes no further, even though history exists.
        back("\"true\"")
        assertEquals(0, web.goBackInvocations)
        // With no modal, the press falls through to WebView history.
        back("\"no_modal_found\"")
        assertEquals(1, web.goBackInvocations)

        web.setCanGoBack(false)
        // With no history, the first press only shows the exit toast; any reply other than "true"
        // counts as no modal.
        back("\"bootstrap_undefined\"")
        assertEquals("برای خروج دوباره کلیک کنید", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // A null reply is handled like no modal, and a second press inside the window finishes the
        // activity.
        back(null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationPermissionIsAskedAndEachAnswerIsToasted() {
        // The notification permission is requested during launch.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The same request code is answered twice, granted and then denied, and each answer shows
        // its own toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("مجوز نوتیفیکیشن فعال شد", ShadowToast.getTextOfLatestToast())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("نوتیفیکیشن‌ها بدون این مجوز نمایش داده نمی‌شوند", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loadErrorsAreLogged() {
        val request = mock(WebResourceRequest::class.java)
        `when`(request.url).thenReturn(Uri.parse("https://webapp.example/app"))
        val error = mock(WebResourceError::class.java)
        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        `when`(error.errorCode).thenReturn(-2)
        `when`(error.description).thenReturn("net::ERR_NAME_NOT_RESOLVED")
        web.webViewClient.onReceivedError(webView, request, error)
        // The error is logged as three separate entries in this order, and the URL line has two
        // spaces, so the format must match exactly.
        assertEquals(
            listOf("Code: -2", "Desc: net::ERR_NAME_NOT_RESOLVED", "URL:  https://webapp.example/app"),
            ShadowLog.getLogsForTag("WEBVIEW_ERROR").map { it.msg }
        )
    }
}
