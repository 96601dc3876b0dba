/*
 * Robolectric tests that build MainActivity, take its WebView and the BlotViewModel it created,
 * and check the ViewModel's flows after page loads, bookmark toggles, offline saves, tab changes
 * and searches. Room writes land later, so checks on stored data go through await, which polls a
 * flow while idling the main looper.
 */
package com.example

import android.os.Looper
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.database.AppDatabase
import com.example.ui.viewmodel.AppTab
import com.example.ui.viewmodel.BlotViewModel
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var webView: WebView
    private lateinit var vm: BlotViewModel

    @Before
    fun start() {
        // The database is the process's one instance, so it outlives each test's application.
        thread { AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).clearAllTables() }.join()
        // setup() runs the activity through creation and resume, so onCreate has already set the
        // WebView and loaded the start page.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = shadowOf(activity).contentView as WebView
        // This uses the activity's own store, so it returns the instance onCreate made rather than
        // a new one.
        vm = ViewModelProvider(activity)[BlotViewModel::class.java]
        // The lists fill only while something collects them, as a screen would.
        vm.viewModelScope.launch { vm.filteredBookmarks.collect() }
        vm.viewModelScope.launch { vm.filteredOfflineArticles.collect() }
    }

    // Runs the main looper, within a bound, until Room's background work lets the value pass.
    private fun <T> await(flow: StateFlow<T>, check: (T) -> Boolean): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check(flow.value)) return flow.value
            Thread.sleep(10)
        }
        throw AssertionError("timed out at ${flow.value}")
    }

    @Test
    fun startLoadsHomePage() {
        // The shadow records the loadUrl call that onCreate made with the ViewModel's starting
        // URL.
        assertEquals("https://home.example", shadowOf(webView).lastLoadedUrl)
        assertEquals("Blot", vm.currentTitle.value)
    }

    @Test
    fun pageLoadsReachViewModel() {
        val shadow = shadowOf(webView)
        listOf("https://a.example", "https://b.example", "https://c.example").forEach(shadow::pushEntryToHistory)
        // History is a, b, c with c current; going back leaves b with one entry on each side,
        // which is why both navigation flags end up true.
        webView.goBack()
        // Runs the start and finish callbacks of the client set in onCreate.
        shadow.performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl("https://b.example")
        shadowOf(Looper.getMainLooper()).idle()
        // The shadow's title is the URL.
        assertEquals(listOf("https://b.example", "https://b.example", false, true, true), listOf(vm.currentUrl.value,
            vm.currentTitle.value, vm.isLoading.value, vm.canGoBack.value, vm.canGoForward.value))
        // Blank input is expected to leave the URL as it was and to turn the title back into Blot.
        vm.updateUrl(" ")
        vm.updateTitle("")
        assertEquals("https://b.example" to "Blot", vm.currentUrl.value to vm.currentTitle.value)
    }

    @Test
    fun toggleBookmark() {
        vm.updateTitle("Home")
        vm.toggleBookmark()
        await(vm.isCurrentBookmarked) { it }
        val bookmark = await(vm.allBookmarks) { it.isNotEmpty() }.single()
        assertEquals("https://home.example" to "Home", bookmark.url to bookmark.title)
        vm.toggleBookmark()
        await(vm.isCurrentBookmarked) { !it }
        await(vm.allBookmarks) { it.isEmpty() }

        vm.toggleBookmark()
        await(vm.isCurrentBookmarked) { it }
        // The flag follows the current URL: another page reads false, and returning reads true
        // again.
        vm.updateUrl("https://other.example")
        await(vm.isCurrentBookmarked) { !it }
        vm.updateUrl("https://home.example")
        await(vm.isCurrentBookmarked) { it }
    }

    @Test
    fun savePageOfflineKeepsOneCopyPerPage() {
        vm.savePageOffline(" ")
        vm.toggleBookmark() // a later write: waiting for it waits past any write the blank save made
        await(vm.isCurrentBookmarked) { it }
        assertFalse(vm.isCurrentSavedOffline.value)
        vm.updateTitle("First")
        vm.savePageOffline("<p>one</p>")
        await(vm.isCurrentSavedOffline) { it }
        assertEquals("First", await(vm.allOfflineArticles) { it.isNotEmpty() }.single().title)
        vm.updateTitle("Again")
        vm.savePageOffline("<p>two</p>")
        // Waiting for the second HTML and then calling single shows that the second save replaced
        // the first instead of adding a row.
        val article = await(vm.allOfflineArticles) { it.singleOrNull()?.html == "<p>two</p>" }.single()
        assertEquals("Again", article.title)
    }

    @Test
    fun offlineReaderAndTabs() {
        vm.savePageOffline("<p>home</p>")
        await(vm.isCurrentSavedOffline) { it }
        val article = await(vm.allOfflineArticles) { it.isNotEmpty() }.single()
        vm.selectOfflineArticle(article)
        vm.closeOfflineReader()
        assertNull(vm.selectedOfflineArticle.value)

        vm.selectOfflineArticle(article)
        // Switching to the bookmarks tab keeps the open article, while returning to the live web
        // clears it.
        vm.setActiveTab(AppTab.BOOKMARKS)
        assertEquals(AppTab.BOOKMARKS to article, vm.activeTab.value to vm.selectedOfflineArticle.value)
        vm.setActiveTab(AppTab.LIVE_WEB)
        assertEquals(AppTab.LIVE_WEB to null, vm.activeTab.value to vm.selectedOfflineArticle.value)

        vm.selectOfflineArticle(article)
        // Deleting the open article also clears the selection and the saved flag for the current
        // URL.
        vm.deleteOfflineArticle(article)
        await(vm.isCurrentSavedOffline) { !it }
        assertNull(vm.selectedOfflineArticle.value)
        await(vm.allOfflineArticles) { it.isEmpty() }
    }

    @Test
    fun deleteBookmarkClearsCurrentFlag() {
        vm.toggleBookmark()
        await(vm.isCurrentBookmarked) { it }
        // Deleting from the list rather than toggling still resets the flag, because the
        // bookmark's URL is the current one.
        vm.deleteBookmark(await(vm.allBookmarks) { it.isNotEmpty() }.single())
        await(vm.isCurrentBookmarked) { !it }
        await(vm.allBookmarks) { it.isEmpty() }
    }

    @Test
    fun searchMatchesTitleOrUrlIgnoringCase() {
        vm.updateTitle("Daily News")
        vm.toggleBookmark()
        vm.savePageOffline("<p>news</p>")
        for ((query, found) in listOf("" to true, "NEWS" to true, "Home.Example" to true, "sports" to false, " " to true)) {
            vm.setSearchQuery(query)
            // The first round's wait also covers the two writes started above, which may still be
            // pending.
            await(vm.filteredBookmarks) { it.isNotEmpty() == found }
            await(vm.filteredOfflineArticles) { it.isNotEmpty() == found }
        }
    }
}
