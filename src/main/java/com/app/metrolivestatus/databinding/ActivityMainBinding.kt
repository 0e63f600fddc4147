/*
 * Inflates the main activity layout without a parent and hands callers typed references to its
 * root frame and three child views, so the activity looks each view up only once.
 */
package com.app.metrolivestatus.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.app.metrolivestatus.R

/** The view binding of res/layout/activity_main.xml, as Android's build would generate it. */
class ActivityMainBinding private constructor(
    val root: FrameLayout,
    val webview: WebView,
    val swipeRefreshLayout: SwipeRefreshLayout,
    val progressBar: ProgressBar
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // The cast requires the layout's top element to be a FrameLayout, or it throws
            // ClassCastException; a null parent means nothing is attached and no parent layout
            // params apply.
            val root = inflater.inflate(R.layout.activity_main, null, false) as FrameLayout
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.webview),
                root.findViewById(R.id.swipeRefreshLayout),
                root.findViewById(R.id.progressBar)
            )
        }
    }
}
