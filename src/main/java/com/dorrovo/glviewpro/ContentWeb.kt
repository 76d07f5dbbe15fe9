/*
 * Shows the owner's URL full-screen in an Android WebView, embedded in Compose through AndroidView
 * on a surface with the theme's background colour. The page is loaded once, in the factory, with
 * JavaScript enabled. A plain WebViewClient is attached so that followed links stay inside the
 * view instead of opening an external browser.
 */
package com.dorrovo.glviewpro

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController

@Composable
fun ExtensionWeb(myInterface: GLviewInterface, navController: NavHostController) {
    // The factory runs only when the WebView is created, so a later change to myUrl does not
    // reload the page.
    val urlAsString = myInterface.myUrl ?: "";
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = contentColorFor(MaterialTheme.colorScheme.background)
    ) {
        // Compose WebView using AndroidView
        AndroidView(
            factory = { context ->
                val view = WebView(context)
                view.settings.javaScriptEnabled = true
                view.webViewClient = WebViewClient()
                view.loadUrl(urlAsString)
                view
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}
