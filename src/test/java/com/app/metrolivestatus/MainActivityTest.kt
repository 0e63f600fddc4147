package com.app.metrolivestatus

import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val startUrl =
        "https://webapp.example/app-server?utm_source=linkedin&utm_medium=app&utm_campaign=metro_campaign"

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webview)

    private fun MainActivity.chrome(): WebChromeClient = shadowOf(webView()).webChromeClient

    @Test
    fun launchLoadsTheStartAddressWithTheSpinnerShowing() {
        val activity = launch()
        val webView = activity.webView()
        assertEquals(startUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.contains("Chrome/116"))
    }

    @Test
    fun pagePermissionRequestsAreGranted() {
        var granted: Array<String>? = null
        var denied = false
        val request = object : PermissionRequest() {
            override fun getOrigin() = android.net.Uri.parse("https://webapp.example")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        }
        launch().chrome().onPermissionRequest(request)
        assertArrayEquals(request.resources, granted)
        assertFalse(denied)
    }

    @Test
    fun geolocationPromptAsksForLocationAndTheResultIsHandled() {
        val activity = launch()
        var allowed = false
        activity.chrome().onGeolocationPermissionsShowPrompt(
            "https://webapp.example", GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        assertTrue(allowed)
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions)
        assertEquals(1, asked.requestCode)
        shadowOf(activity).clearNextStartedActivities()

        val locations = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, granted)
        assertEquals("Permission GRANTED", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, granted)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        activity.onRequestPermissionsResult(
            1, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permission DENIED", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun videoGoesFullscreenInLandscapeAndComesBackToPortrait() {
        val activity = launch()
        val chrome = activity.chrome()
        val video = View(activity)
        var hidden = false
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertSame(activity.window.decorView, video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertNotNull(chrome.defaultVideoPoster)

        chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(hidden)
    }
}
