/*
 * Drives MainActivity under Robolectric and checks it through shadows, not a real browser: each
 * test builds the activity with setup(), drains the paused main looper, then calls the WebView's
 * chrome and view clients directly and inspects the toasts, dialogs, loaded URLs and started
 * intents the shadows record. Being offline is faked by clearing the active network info. Missing
 * apps are faked with checkActivities and the shadow package manager, so every branch of link,
 * download and chooser handling is reachable. Delayed steps such as the offline retry are stepped
 * with idleFor on the main looper.
 */
package com.app.metrolivestatus

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDelegate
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Compared as an exact string, so any change to a query parameter the activity sends must be
     * repeated here.
     */
    private val startUrl =
        "https://webapp.example/app-server?utm_source=linkedin&utm_medium=app&utm_campaign=metro_campaign"

    /**
     * A getter, not a cached value, because Robolectric gives each test a fresh application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A null intent gives the activity a default one; idling after setup runs work posted during
     * startup before any assertion.
     */
    private fun launch(intent: Intent? = null): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /**
     * Runs only tasks already due; delayed tasks need idleFor with an explicit duration.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Offline means no active network at all, and online means a connected Wi-Fi network; the
     * setting stays in force for later launches within the same test.
     */
    private fun online(on: Boolean) {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(if (!on) null else ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    /**
     * Offline handling is recognised by this exact toast text plus a showing dialog; the dialog is
     * returned so callers can press its buttons.
     */
    private fun assertOfflineDialog(): Dialog {
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        return dialog
    }

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webview)

    /**
     * The shadow hands back the clients the activity installed, so tests can fire callbacks as the
     * WebView itself would.
     */
    private fun MainActivity.chrome(): WebChromeClient = shadowOf(webView()).webChromeClient

    private fun MainActivity.client(): WebViewClient = shadowOf(webView()).webViewClient

    /**
     * Null when loadUrl was never called, which the offline launch test relies on.
     */
    private fun MainActivity.loaded() = shadowOf(webView()).lastLoadedUrl

    @Test
    fun launchLoadsTheStartAddressWithTheSpinnerShowing() {
        // A file planted in the cache directory must be gone after launch, so startup clears the
        // cache.
        val cached = File(app.cacheDir, "old-page").apply { writeText("old") }
        val activity = launch()
        assertFalse(cached.exists())
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        val webView = activity.webView()
        assertEquals(startUrl, activity.loaded())
        // The swipe spinner is expected on straight after launch, before any page callback has
        // been delivered.
        assertTrue(activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.contains("Chrome/116"))
        // Compatibility mode lets a secure page load some insecure content instead of blocking it
        // all.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.settings.mixedContentMode)
    }

    @Test
    fun pagePermissionRequestsAreGranted() {
        var granted: Array<String>? = null
        var denied = false
        // A hand-built request that records whatever grant or deny receives, so the test sees
        // exactly what the activity answered.
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://webapp.example")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        }
        launch().chrome().onPermissionRequest(request)
        // Every requested resource must be granted, unchanged and in order, and deny must never be
        // called.
        assertArrayEquals(request.resources, granted)
        assertFalse(denied)
    }

    @Test
    fun geolocationPromptAsksForLocationAndTheResultIsHandled() {
        val activity = launch()
        var allowed = false
        activity.chrome().onGeolocationPermissionsShowPrompt(
            "https://webapp.example", GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        // A prompt from the app's own host is allowed right away.
        assertTrue(allowed)
        @Suppress("DEPRECATION")
        activity.client().shouldOverrideUrlLoading(activity.webView(), "https://other.example/map")
        activity.chrome().onGeolocationPermissionsShowPrompt(
            "https://other.example", GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        // The foreign origin is refused, and the activity asks for fine location instead.
        assertFalse(allowed)
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions)
        // Request code 1 must match the code handed back to onRequestPermissionsResult below.
        assertEquals(1, asked.requestCode)
        // Cleared so later nextStartedActivity checks see only what the result handler starts.
        shadowOf(activity).clearNextStartedActivities()

        val locations = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // With GPS on and the network provider off, the grant only toasts, which shows GPS alone
        // is enough.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, granted)
        assertEquals("Permission GRANTED", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, granted)
        // Granted but with GPS off, the user is sent to the location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // A denied result only toasts.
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
        // The video view is attached straight to the window's decor view, and the screen is forced
        // to landscape.
        assertSame(activity.window.decorView, video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // The poster must not be null, since WebView draws it for video elements that have no
        // poster image.
        assertNotNull(chrome.defaultVideoPoster)

        chrome.onHideCustomView()
        // Hiding detaches the view, restores portrait and calls the callback passed to
        // onShowCustomView.
        assertNull(video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(hidden)
    }

    @Test
    fun deepLinkOnTheAppsHostOpensThatPage() {
        val page = "http://webapp.example/lines/3"
        // The url extra is honoured on the app's host even over plain http, and loaded exactly as
        // given.
        assertEquals(page, launch(Intent().putExtra("url", page)).loaded())
        // A foreign host or an empty string falls back to the start address.
        for (ignored in listOf("https://other.example/lines/3", "")) {
            assertEquals(startUrl, launch(Intent().putExtra("url", ignored)).loaded())
        }
    }

    @Test
    fun offlineAtLaunchShowsTheDialogAndTryAgainWaitsThenRetries() {
        online(false)
        val activity = launch()
        // Offline at launch, nothing is loaded at all.
        assertNull(activity.loaded())
        var dialog = assertOfflineDialog()
        val spinner = dialog.findViewById<ProgressBar>(R.id.progressBar2)
        dialog.findViewById<View>(R.id.tryagainBtn).performClick()
        assertEquals(View.VISIBLE, spinner.visibility)
        // Try again shows the dialog's spinner and waits 10 seconds: at 9 seconds the dialog still
        // shows, and after 1 more second it closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertTrue(dialog.isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(dialog.isShowing)
        // Still offline, so a new toast and dialog appear.
        dialog = assertOfflineDialog()

        online(true)
        dialog.findViewById<View>(R.id.tryagainBtn).performClick()
        // Online again, the same 10-second wait ends by loading the start address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertFalse(dialog.isShowing)
        assertEquals(startUrl, activity.loaded())
    }

    @Test
    fun pullToRefreshReloadsTheShownPageOrShowsTheOfflineDialog() {
        val activity = launch()
        val page = "https://webapp.example/lines/7"
        // The pushed entry becomes the WebView's current URL, which refresh must reload instead of
        // the start address.
        shadowOf(activity.webView()).pushEntryToHistory(page)
        // The refresh listener is private inside SwipeRefreshLayout, so it is read by reflection
        // and called in place of a real pull.
        val listener = ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(
            activity.findViewById(R.id.swipeRefreshLayout), "mListener")
        listener.onRefresh()
        assertEquals(page, activity.loaded())

        online(false)
        listener.onRefresh()
        // Refreshing while offline shows the offline dialog instead of reloading.
        assertOfflineDialog()
    }

    @Test
    fun progressBarFollowsThePageAndAnOfflineErrorShowsTheDialog() {
        val activity = launch()
        val bar = activity.findViewById<ProgressBar>(R.id.progressBar)
        val client = activity.client()
        client.onPageStarted(activity.webView(), startUrl, null)
        assertEquals(View.VISIBLE, bar.visibility)
        client.onPageFinished(activity.webView(), startUrl)
        // The top progress bar is shown when a page starts and gone when it finishes.
        assertEquals(View.GONE, bar.visibility)

        online(false)
        @Suppress("DEPRECATION")
        client.onReceivedError(activity.webView(), WebViewClient.ERROR_HOST_LOOKUP, "offline", startUrl)
        assertOfflineDialog()
    }

    @Test
    fun linksGoToTheirAppsOrStayInTheWebView() {
        val activity = launch()
        shadowOf(activity).clearNextStartedActivities()
        val client = activity.client()
        // Asserts that every URL counts as handled, including those that end up loaded inside the
        // WebView, and returns whatever activity was started.
        fun open(url: String): Intent? {
            @Suppress("DEPRECATION")
            assertTrue(client.shouldOverrideUrlLoading(activity.webView(), url))
            return shadowOf(activity).nextStartedActivity
        }
        // Each external scheme or site must start an intent with the listed action and the URL
        // itself as data.
        mapOf(
            "whatsapp://send?text=hi" to Intent.ACTION_VIEW,
            "tel:+15550100" to Intent.ACTION_DIAL,
            "sms:+15550100" to Intent.ACTION_VIEW,
            "mailto:help@webapp.example" to Intent.ACTION_SENDTO,
            "https://www.facebook.com/metro" to Intent.ACTION_VIEW,
            "https://www.instagram.com/metro" to Intent.ACTION_VIEW,
            "https://www.pinterest.com/metro" to Intent.ACTION_VIEW,
            "https://t.me/metro" to Intent.ACTION_VIEW,
        ).forEach { (url, action) ->
            val intent = open(url)!!
            assertEquals(url, action, intent.action)
            assertEquals(Uri.parse(url), intent.data)
        }

        val youtube = "https://www.youtube.com/watch?v=metro"
        val tiktok = "https://www.tiktok.com/@metro"
        // Before the matching apps exist the video links open without a package; afterwards they
        // are pinned to those apps.
        assertNull(open(youtube)!!.`package`)
        assertNull(open(tiktok)!!.`package`)
        for (app in listOf("com.google.android.youtube", "com.zhiliaoapp.musically")) {
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = app })
        }
        assertEquals("com.google.android.youtube", open(youtube)!!.`package`)
        assertEquals("com.zhiliaoapp.musically", open(tiktok)!!.`package`)

        // From here on, startActivity throws ActivityNotFoundException for unresolvable intents.
        shadowOf(app).checkActivities(true)
        val instagram = "https://www.instagram.com/metro"
        assertNull(open(instagram))
        // The social link then falls back to loading inside the WebView.
        assertEquals(instagram, activity.loaded())
        // The other external links start nothing and do not crash the activity.
        for (url in listOf("whatsapp://send?text=hi", "tel:+15550100", "sms:+15550100", tiktok, youtube)) {
            assertNull(open(url))
        }

        val other = "https://webapp.example/lines"
        // Links on the app's own host stay in the WebView and start nothing.
        assertNull(open(other))
        assertEquals(other, activity.loaded())
    }

    @Test
    fun downloadOpensItsAddressInAViewer() {
        val activity = launch()
        val file = "https://webapp.example/timetable.pdf"
        shadowOf(activity.webView()).downloadListener
            .onDownloadStart(file, "agent", "attachment", "application/pdf", 100L)
        val intent = shadowOf(activity).nextStartedActivity
        // A download starts a view intent on the file's own address.
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(file), intent.data)

        shadowOf(activity).clearNextStartedActivities()
        shadowOf(app).checkActivities(true)
        shadowOf(activity.webView()).downloadListener
            .onDownloadStart(file, "agent", "attachment", "application/pdf", 100L)
        // With no viewer app able to resolve it, nothing is started and the failure is swallowed.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun fileInputOpensTheChooserOrToastsWhenThereIsNone() {
        val activity = launch()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val callback = ValueCallback<Array<Uri>> {}
        assertTrue(activity.chrome().onShowFileChooser(activity.webView(), callback, params))
        val started = shadowOf(activity).nextStartedActivityForResult
        // The chooser is started for a result with request code 100 and wraps the intent built by
        // the params.
        assertEquals(100, started.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        @Suppress("DEPRECATION")
        val content = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)

        shadowOf(app).checkActivities(true)
        // With no activity to resolve it, the chooser reports false and shows a toast.
        assertFalse(activity.chrome().onShowFileChooser(activity.webView(), callback, params))
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun launchAsksForNotificationsOnlyWhenNotHeld() {
        val asked = shadowOf(launch()).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        // The notification permission is requested with code 123 when it is not held.
        assertEquals(123, asked.requestCode)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Each launch has its own shadow, so null here means the second launch asked for nothing.
        assertNull(shadowOf(launch()).lastRequestedPermission)
    }

    @Test
    @Suppress("DEPRECATION")
    fun backGoesBackInHistoryThenAsksBeforeExiting() {
        val activity = launch()
        val history = shadowOf(activity.webView())
        history.pushEntryToHistory(startUrl)
        history.pushEntryToHistory("https://webapp.example/lines")
        activity.onBackPressed()
        // With two history entries, back moves to the earlier page and the activity keeps running.
        assertEquals(startUrl, activity.webView().url)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        // With no history left, back shows a confirm dialog; cancel closes it and keeps the
        // activity.
        val cancel = ShadowDialog.getLatestDialog()
        cancel.findViewById<View>(R.id.cancelBtn).performClick()
        assertFalse(cancel.isShowing)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        val ok = ShadowDialog.getLatestDialog()
        ok.findViewById<View>(R.id.okBtn).performClick()
        assertFalse(ok.isShowing)
        // Pressing OK closes the dialog and finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webHistorySurvivesRecreation() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val page = "https://webapp.example/lines"
        shadowOf(controller.get().webView()).apply {
            pushEntryToHistory(startUrl)
            pushEntryToHistory(page)
        }
        // Recreation runs the save and restore path, so the two history entries and the current
        // page must carry over.
        controller.recreate()
        idle()
        val history = controller.get().webView().copyBackForwardList()
        assertEquals(2, history.size)
        assertEquals(page, history.currentItem!!.url)
    }
}
