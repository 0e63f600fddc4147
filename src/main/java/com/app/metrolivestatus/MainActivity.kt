/*
 * Wraps one web app in a WebView and adapts it to the device: onCreate configures the view, picks
 * the start address, clears the cache and starts the first load behind the pull-to-refresh
 * spinner. Navigation runs through the WebViewClient that loadWeburl installs, which sends matched
 * schemes and hosts to outside apps and keeps the rest in the view, while appurl tracks the last
 * address so refresh and the retry dialog reload it. A nested WebChromeClient handles location
 * prompts, page permission requests, file picking and full-screen video, with file results
 * returning through onActivityResult and the stored uploadMessage callback. Going offline opens a
 * non-cancelable dialog that rechecks after a delay, and Back walks web history before asking to
 * exit.
 */
package com.app.metrolivestatus

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.app.metrolivestatus.databinding.ActivityMainBinding

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements OnRefreshListener so that a swipe on swipeRefreshLayout calls onRefresh directly.
 */
class MainActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {
    private lateinit var binding: ActivityMainBinding
    private val FILECHOOSER_RESULTCODE = 1
    /**
     * Compared in onRequestPermissionsResult to tell the location request apart from the
     * notification request, which uses PERMISSION_REQUEST_CODE.
     */
    private val LOCATION_PERMISSION_CODE = 1
    private val PERMISSION_REQUEST_CODE = 123
    /**
     * Pending file chooser callback. It is set by onShowFileChooser and cleared once
     * onActivityResult delivers a result, or when no chooser could be started.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Reassigned on every noInternetAlertDialog call. The retry closure reads this field, so it
     * always acts on the most recently created dialog.
     */
    private lateinit var alertDialog: AlertDialog
    private lateinit var progressBar2: ProgressBar
    private var mUploadMessage: ValueCallback<Uri>? = null
    var adsCounter = 1000
    var counter = 3
    /**
     * Start address. onCreate replaces it with a valid "url" extra, and it is updated on refresh
     * and on in-view navigation, so the retry dialog reloads the last page.
     */
    private var appurl =
        "https://webapp.example/app-server?utm_source=linkedin&utm_medium=app&utm_campaign=metro_campaign";
    /**
     * Computed once at construction from the initial appurl, before any intent extra can replace
     * it, so isAppUrl always compares against this default host.
     */
    private val appHost = Uri.parse(appurl).host

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Forces light mode whatever the system theme is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // API 23 and above get dark status bar icons through the light-status flag. Older versions
        // get a fixed status bar colour instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = this.window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            window.statusBarColor = Color.parseColor("#e16831")
        }
        val webSettings = binding.webview.settings
        webSettings.javaScriptEnabled = true
        webSettings.allowFileAccess = true
        binding.webview.overScrollMode = WebView.OVER_SCROLL_NEVER
        binding.webview.settings.domStorageEnabled = true
        binding.webview.settings.javaScriptEnabled = true
        webSettings.javaScriptEnabled = true
        // Compatibility mode lets an HTTPS page load some insecure subresources instead of
        // blocking all of them.
        binding.webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // Lets page media start without a tap.
        webSettings.mediaPlaybackRequiresUserGesture = false
        // The server receives this fixed string instead of the WebView's own user agent.
        webSettings.userAgentString =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.5845.180 Safari/537.36"
        // Extends CustomChrome, keeping its full-screen video handling and adding location,
        // permission and file chooser handling.
        binding.webview.webChromeClient = object : CustomChrome() {
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                // Allows the origin only when isAppUrl accepts it, and asks WebView to retain the
                // decision. For example, an origin on appHost is allowed and any other host is
                // denied. The Android runtime permission is requested separately below if the app
                // lacks it.
                callback.invoke(origin, isAppUrl(origin), true)
                if (ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        LOCATION_PERMISSION_CODE
                    )
                }
                super.onGeolocationPermissionsShowPrompt(origin, callback)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Grants every resource the page asks for, such as camera or microphone, without
                // checking the origin.
                request.grant(request.resources)
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Callback used to send a selected file back to the JavaScript context.
                uploadMessage = filePathCallback

                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.type = "*/*"
                // Create and launch the file picker intent.
                try {
                    // Request code 100 must match the check in onActivityResult, or the callback
                    // is never answered.
                    startActivityForResult(
                        Intent.createChooser(contentSelectionIntent, "File Chooser"),
                        100
                    )
                } catch (e: ActivityNotFoundException) {
                    // Returning false tells WebView that no chooser was shown, so the stored
                    // callback is dropped here.
                    uploadMessage = null
                    Toast.makeText(
                        applicationContext,
                        "Cannot Open File Chooser",
                        Toast.LENGTH_LONG
                    )
                        .show()
                    return false
                }
                // Returning true commits to answering uploadMessage later, from onActivityResult.
                return true
            }

        }
        //--------------intent---------------------
        val data = intent.getStringExtra("url")
        // The extra is used only if it is non-empty and passes isAppUrl. For example, an http or
        // https address on appHost is accepted, while a file: address or another host keeps the
        // default appurl.
        if (data != null && data.isNotEmpty() && data != "" && isAppUrl(data)) {
            appurl = data
        }
        try {
            // Deletes the cache directory tree on every launch. Failures are only printed.
            trimCache(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Downloads go to whatever app handles ACTION_VIEW for the address. If no app does, the
        // download is silently dropped.
        binding.webview.setDownloadListener { downloadUrl, _, _, _, _ ->
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(downloadUrl)
            try {
                startActivity(i)
            } catch (e: ActivityNotFoundException) {
            }
        }


        // Set up the pull-to-refresh listener
        binding.swipeRefreshLayout.setOnRefreshListener(this)
        // Set up Coroutine
        CoroutineScope(Dispatchers.Main).launch {
            // Start the first page load
            binding.swipeRefreshLayout.post {
                // Show Loading Screen
                binding.swipeRefreshLayout.isRefreshing = true
                // Connectivity is checked before the first load. When offline, a toast and the
                // retry dialog appear instead.
                if (isConnected())
                    loadWeburl(appurl)
                else {
                    Toast.makeText(this@MainActivity, "No internet connection", Toast.LENGTH_SHORT)
                        .show()
                    noInternetAlertDialog()
                }
            }
        }
        // Runs on each launch and asks again whenever notification permission is not held.
        requestNotificationPermission()
    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * Workflow for refreshing
     *
     */
    override fun onRefresh() {

        // Reloads the address the view currently shows and makes it the new appurl, so a later
        // retry returns to the same page.
        if (isConnected()) {
            appurl = binding.webview.url.toString()
            loadWeburl(appurl)
        } else {
            Toast.makeText(this@MainActivity, "No internet connection", Toast.LENGTH_SHORT).show()
            noInternetAlertDialog()
        }
    }

    /**
     * Requests notification permission only if it is not already granted. The answer arrives in
     * onRequestPermissionsResult under PERMISSION_REQUEST_CODE, which that method does not act on.
     */
    private fun requestNotificationPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                PERMISSION_REQUEST_CODE
            )
        }
    }


    private fun isAppUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase()
        val host = uri.host ?: return false
        return (scheme == "https" || scheme == "http") &&
            host.equals(appHost, ignoreCase = true)
    }

    /**
     * Uses the active network's info and requires it to be both available and connected. Any
     * exception is logged and the method returns false.
     */
    private fun isConnected(): Boolean {
        var isConnected = false
        try {
            val connectivityManager =
                applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            isConnected = networkInfo != null && networkInfo.isAvailable && networkInfo.isConnected
        } catch (e: Exception) {
            if (e.message != null)
                Log.e("Connectivity Exception", e.message!!)
        }
        return isConnected
    }

    /**
     * Installs a new WebViewClient on each call and then loads url_str, so every load path reuses
     * the same navigation rules.
     */
    private fun loadWeburl(url_str: String) {
        binding.webview.webViewClient = object : WebViewClient() {
            // The swipe spinner is turned off as the page starts and the top progress bar takes
            // over until onPageFinished.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                binding.progressBar.visibility = View.VISIBLE
                binding.swipeRefreshLayout.isRefreshing = false
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                binding.progressBar.visibility = View.VISIBLE
                binding.swipeRefreshLayout.isRefreshing = false
                Log.d("url", url)
                // This branch has no return of its own and falls through to the final return true,
                // so the page is not loaded in the view.
                if (url.startsWith("whatsapp://")) {
                    binding.progressBar.visibility = View.GONE
                    try {
                        view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                    }
                } else if (url.contains("tel:")) {
                    binding.progressBar.visibility = View.GONE
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call.
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse(url)
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                } else if (url.contains("sms:")) {
                    binding.progressBar.visibility = View.GONE
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                } else if (url.contains("mailto:")) {
                    binding.progressBar.visibility = View.GONE
                    try {
                        // SENDTO with the mailto address opens a mail composer. Any exception here
                        // is ignored.
                        val intent = Intent(Intent.ACTION_SENDTO)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                    } catch (e: Exception) {
                    }
                    return true
                } else if (url.substringBefore("?").contains("fb") || url.contains("facebook")) {
                    try {
                        binding.progressBar.visibility = View.GONE
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        binding.progressBar.visibility = View.VISIBLE
                        view.loadUrl(url)
                    }
                    return true
                } else if (url.contains("tiktok") || url.contains("snssdk1128")) {
                    binding.progressBar.visibility = View.GONE
                    try {
                        openTikTokProfile(url)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                } else if (url.contains("youtube")) {
                    binding.progressBar.visibility = View.GONE
                    try {
                        openYouTubeVideo(url)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                } else if (url.contains("instagram")) {
                    try {
                        binding.progressBar.visibility = View.GONE
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        binding.progressBar.visibility = View.VISIBLE
                        view.loadUrl(url)
                    }
                    return true
                } else if (url.contains("pinterest")) {
                    try {
                        binding.progressBar.visibility = View.GONE
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        binding.progressBar.visibility = View.VISIBLE
                        view.loadUrl(url)
                    }
                    return true
                } else if (url.contains("telegram") || url.contains("https://t.me")) {
                    try {
                        binding.progressBar.visibility = View.GONE
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        binding.progressBar.visibility = View.VISIBLE
                        view.loadUrl(url)
                        appurl = url
                    }
                    return true
                } else {
                    // Ordinary links load in the same view and become appurl, so refresh and retry
                    // return here.
                    view.loadUrl(url)
                    appurl = url
                }
                // Every path returns true, so WebView never navigates on its own. Each in-view
                // load goes through an explicit loadUrl.
                return true
            }


            // Hides both the progress bar and the swipe spinner, whichever is showing.
            override fun onPageFinished(view: WebView, url: String) {
                binding.progressBar.visibility = View.GONE
                binding.swipeRefreshLayout.isRefreshing = false
            }

            // Stops both indicators on any error, but shows the offline dialog only when
            // isConnected reports no network. Other errors leave the page as WebView rendered it.
            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String
            ) {
                binding.progressBar.visibility = View.GONE
                binding.swipeRefreshLayout.isRefreshing = false

                if (!isConnected()) {
                    Toast.makeText(this@MainActivity, "No internet connection", Toast.LENGTH_SHORT)
                        .show()
                    noInternetAlertDialog()
                }
            }
        }
        binding.webview.loadUrl(url_str)
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which selects the
     * generic ACTION_VIEW path. If that path also finds no handler, its ActivityNotFoundException
     * reaches the caller.
     */
    private fun openTikTokProfile(url: String) {
        try {
            val tiktok = "com.zhiliaoapp.musically"
            packageManager.getPackageInfo(tiktok, PackageManager.GET_ACTIVITIES)

            // TikTok app is installed
            val uri = Uri.parse(url)
            val tikTokIntent = Intent(Intent.ACTION_VIEW)
            tikTokIntent.data = uri
            tikTokIntent.setPackage(tiktok)
            startActivity(tikTokIntent)
        } catch (e: PackageManager.NameNotFoundException) {
            // TikTok app is not installed
            // Use an alternative app or open the URL in a web browser
            val webIntent = Intent(
                Intent.ACTION_VIEW
            )
            webIntent.data = Uri.parse(url)
            startActivity(webIntent)
        }
    }

    /**
     * Same pattern as openTikTokProfile: the intent is pinned to the named package when it is
     * installed, and otherwise goes to any viewer.
     */
    private fun openYouTubeVideo(url: String) {
        try {
            val youtube = "com.google.android.youtube"
            packageManager.getPackageInfo(youtube, PackageManager.GET_ACTIVITIES)

            // YouTube app is installed
            val uri = Uri.parse(url)
            val youtubeIntent = Intent(Intent.ACTION_VIEW)
            youtubeIntent.data = uri
            youtubeIntent.setPackage(youtube)
            startActivity(youtubeIntent)
        } catch (e: PackageManager.NameNotFoundException) {
            // YouTube app is not installed
            // Use an alternative app or open the URL in a web browser
            val webIntent = Intent(Intent.ACTION_VIEW)
            webIntent.data = Uri.parse(url)
            startActivity(webIntent)
        }
    }

    // Show the "no internet" dialog with a retry button
    private fun noInternetAlertDialog() {
        // Non-cancelable, so only the retry button closes it.
        val builder = AlertDialog.Builder(this@MainActivity).setCancelable(false)
        builder.setView(R.layout.nointernet_view)
        alertDialog = builder.create()
        // A transparent window background lets the layout's own shape show.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()

        // Retry get Data
        val button = alertDialog.findViewById<Button>(R.id.tryagainBtn)
        // The dialog's spinner stays hidden until the retry button is tapped.
        progressBar2 = alertDialog.findViewById<ProgressBar>(R.id.progressBar2).apply {
            visibility = View.GONE
        }
        button.setOnClickListener {
            progressBar2.visibility = View.VISIBLE
            // Waits 10000 ms before rechecking. Online, it closes the dialog and reloads appurl.
            // Still offline, it closes this dialog and opens a fresh one, restarting the cycle.
            Handler().postDelayed({
                if (isConnected()) {
                    progressBar2.visibility = View.GONE
                    alertDialog.dismiss()
                    binding.progressBar.visibility = View.VISIBLE
                    loadWeburl(appurl)
                } else {
                    Toast.makeText(this@MainActivity, "No internet connection", Toast.LENGTH_SHORT)
                        .show()
                    progressBar2.visibility = View.GONE
                    alertDialog.dismiss()
                    noInternetAlertDialog()
                }
            }, 10000)
        }

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // The dialog is 80% of screen width, for example 864 px on a 1080 px screen.
        val width = (metrics.widthPixels * 0.80f).toInt()
        alertDialog.window!!.setLayout(width, alertDialog.window!!.attributes.height)
    }

    private fun exitAlertDialog() {
        // Builds its dialog with the androidx AlertDialog, while noInternetAlertDialog uses the
        // platform one. findViewById may return null here, hence the safe calls.
        val builder = androidx.appcompat.app.AlertDialog.Builder(this@MainActivity).setCancelable(false)
        builder.setView(R.layout.exit_alert)
        val dialog = builder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        // Set up views

        val cancelButton = dialog.findViewById<TextView>(R.id.cancelBtn)
        val okButton = dialog.findViewById<TextView>(R.id.okBtn)

        cancelButton?.setOnClickListener {
            dialog.dismiss()
        }

        okButton?.setOnClickListener {
            dialog.dismiss()
            finish()
        }

        // Width is 90% of the visible display frame, for example 972 px when the frame is 1080 px
        // wide.
        val r = Rect()
        this@MainActivity.window.decorView.getWindowVisibleDisplayFrame(r)
        dialog.window!!.setLayout(
            (0.90f * r.width()).toInt(),
            dialog.window!!.attributes.height
        )
    }


    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Only the chooser's code 100 is handled. Without a pending callback there is nothing to
        // answer.
        if (requestCode == 100) {
            if (null == uploadMessage) return
            // parseResult yields null when the pick was cancelled, which tells the page that no
            // file was chosen.
            val result = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            uploadMessage?.onReceiveValue(result)
            // Cleared so that the next chooser starts with no stale callback.
            uploadMessage = null
        }
    }

    /**
     * Web history is used first, and the exit dialog appears only on the first page.
     */
    override fun onBackPressed() {
        // Go back in the web history, otherwise ask before exiting
        if (binding.webview.canGoBack()) {
            binding.webview.goBack()
        } else {
            exitAlertDialog()
        }
    }


    /**
     * Shows page video full screen by adding the page's custom view on top of the activity's decor
     * view.
     */
    private open inner class CustomChrome : WebChromeClient() {

        /**
         * Non-null exactly while a full-screen view is attached, and checked by
         * getDefaultVideoPoster and onShowCustomView.
         */
        private var mCustomView: View? = null
        private var mCustomViewCallback: CustomViewCallback? = null
        private var mOriginalSystemUiVisibility = 0
        /**
         * The poster image is supplied only while full screen. Otherwise null lets WebView use its
         * default.
         */
        override fun getDefaultVideoPoster(): Bitmap? {
            return if (mCustomView == null) {
                null
            } else BitmapFactory.decodeResource(resources, R.drawable.videoposter)
        }

        /**
         * Removes the view, restores the saved system UI flags, locks portrait and then tells
         * WebView the view is hidden.
         */
        override fun onHideCustomView() {
            (this@MainActivity.window.decorView as FrameLayout).removeView(mCustomView)
            mCustomView = null
            window.decorView.systemUiVisibility = mOriginalSystemUiVisibility
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            mCustomViewCallback?.onCustomViewHidden()
            mCustomViewCallback = null
        }

        override fun onShowCustomView(
            view: View,
            callback: CustomViewCallback
        ) {
            // A second show request while one is active closes the current view and ignores the
            // new one.
            if (mCustomView != null) {
                onHideCustomView()
                return
            }
            mCustomView = view
            // Saved before the flags change so onHideCustomView can restore them.
            mOriginalSystemUiVisibility = window.decorView.systemUiVisibility
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            mCustomViewCallback = callback
            (this@MainActivity.window.decorView as FrameLayout).addView(
                mCustomView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            // Hides the status and navigation bars and lays content under them for immersive
            // playback.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    /**
     * To keep the webview alive during activity is going background
     *
     * @param outState
     */

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's back and forward list into the bundle so it can be restored after
        // the activity is recreated.
        binding.webview.saveState(outState)
    }


    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restores the saved WebView state from the bundle.
        binding.webview.restoreState(savedInstanceState)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Checks only the first result because a single permission was requested. Granted with
        // every provider off opens the location settings screen.
        if (requestCode == LOCATION_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission GRANTED", Toast.LENGTH_SHORT).show()
                if (!canGetLocation()) {
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
            } else {
                Toast.makeText(this, "Permission DENIED", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns true when either the GPS or the network provider is enabled. A provider whose check
     * throws counts as disabled.
     */
    fun canGetLocation(): Boolean {
        var result = true
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        var gpsEnabled = false
        var networkEnabled = false

        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
        }

        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
        }

        // location is available when either provider is enabled
        if (!gpsEnabled && !networkEnabled) result = false
        return result
    }

    fun trimCache(context: Context) {
        try {
            // The body deletes the cache directory only if it exists and is a directory. Any
            // exception is swallowed.
            val dir: File? = context.cacheDir
            if (dir != null && dir.isDirectory) {
                deleteDir(dir)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Deletes depth-first and stops at the first failure, leaving the remaining entries. For
     * example, cache/a/b.txt removes b.txt, then a, then cache itself.
     */
    fun deleteDir(dir: File): Boolean {
        if (dir.isDirectory) {
            val children = dir.list()
            for (i in children.indices) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
        }
        return dir.delete()
    }

}
