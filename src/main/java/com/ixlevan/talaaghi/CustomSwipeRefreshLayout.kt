/*
 * Swipe-to-refresh container whose pull gesture is allowed only when its first direct WebView
 * child is at the top of its page.
 */
package com.ixlevan.talaaghi

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class CustomSwipeRefreshLayout(context: Context, attrs: AttributeSet?) : SwipeRefreshLayout(context, attrs) {
    private fun getWebView(): WebView? {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is WebView) return child
        }
        return null
    }
    /**
     * Any scrollY above zero makes the pull scroll the page instead of refreshing; with no WebView
     * child, the standard check applies.
     */
    override fun canChildScrollUp(): Boolean {
        return if (getWebView() == null) {
            super.canChildScrollUp()
        } else getWebView()!!.scrollY > 0
    }
}
