/*
 * Methods that page JavaScript can call to reach the activity: login notice, refresh toggle and
 * auth token storage.
 */
package com.ixlevan.talaaghi

import android.webkit.JavascriptInterface

class WebAppInterface(private val activity: MainActivity) {

    @JavascriptInterface
    fun userLoggedIn() {
        // Bridge calls arrive off the main thread, so activity work is posted to the UI thread.
        activity.runOnUiThread { activity.sendCurrentFcmTokenToServer() }
    }

    // ✅✅✅ متد برای کنترل رفرش ✅✅✅
    @JavascriptInterface
    fun setRefreshEnabled(enabled: Boolean) {
        activity.runOnUiThread { activity.setRefreshEnabled(enabled) }
    }

    // ✅✅✅ متد برای دریافت توکن از وب ✅✅✅
    @JavascriptInterface
    fun storeAuthToken(token: String?) {
        // Unlike the other two methods, this runs directly on the bridge thread.
        activity.saveAuthToken(token)
    }
}
