/*
 * Shows one full-screen WebView and mirrors its navigation into BlotViewModel. Page start reports
 * loading and the URL, and page finish reports the title and back/forward availability. The first
 * page loaded is the ViewModel's current URL.
 */
package com.example

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.example.ui.viewmodel.BlotViewModel

// The app's start: holds BlotViewModel and reports the WebView's pages to it.
class MainActivity : Activity(), ViewModelStoreOwner {
    /**
     * A plain Activity supplies no store, so this one backs ViewModelProvider, and a later get for
     * the same class returns the same instance.
     */
    override val viewModelStore = ViewModelStore()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
            .get(BlotViewModel::class.java)
        val webView = WebView(this)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                viewModel.setIsLoading(true)
                viewModel.updateUrl(url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                viewModel.setIsLoading(false)
                viewModel.updateTitle(view.title ?: "")
                viewModel.setCanGoBack(view.canGoBack())
                viewModel.setCanGoForward(view.canGoForward())
            }
        }
        setContentView(webView)
        // The client is attached before this first load, so that load's callbacks reach the
        // ViewModel.
        webView.loadUrl(viewModel.currentUrl.value)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!isChangingConfigurations) viewModelStore.clear()
    }
}
