package com.app.metrolivestatus

import android.os.Looper
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val startUrl =
        "https://webapp.example/app-server?utm_source=linkedin&utm_medium=app&utm_campaign=metro_campaign"

    @Test
    fun launchLoadsTheStartAddressWithTheSpinnerShowing() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val webView = activity.findViewById<WebView>(R.id.webview)
        assertEquals(startUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.contains("Chrome/116"))
    }
}
