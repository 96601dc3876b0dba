/*
 * Holds the UI state of a browser screen that has a live web tab and an offline reading tab,
 * exposing each value as a read-only StateFlow over a private MutableStateFlow. The WebView host
 * pushes the URL, title, navigation and loading state in through the setters. Each new non-blank
 * URL triggers repository lookups that refresh the bookmarked and saved-offline flags for the
 * current page. Bookmark and offline-article lists come from the repository and are narrowed by
 * one shared search query. Mutations run in viewModelScope and set the page flags directly.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.database.AppDatabase
import com.example.data.model.Bookmark
import com.example.data.model.OfflineArticle
import com.example.data.repository.BlotRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class BlotViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: BlotRepository

    /**
     * Kotlin runs initializers in declaration order, so this block must stay above allBookmarks
     * and allOfflineArticles, which read repository while they are being built.
     */
    init {
        val db = AppDatabase.getDatabase(application)
        repository = BlotRepository(db.bookmarkDao(), db.offlineArticleDao())
    }

    // --- Core tab state ---
    private val _activeTab = MutableStateFlow(AppTab.LIVE_WEB)
    val activeTab: StateFlow<AppTab> = _activeTab.asStateFlow()

    // --- WebView state ---
    private val _currentUrl = MutableStateFlow("https://home.example")
    val currentUrl: StateFlow<String> = _currentUrl.asStateFlow()

    private val _currentTitle = MutableStateFlow("Blot")
    val currentTitle: StateFlow<String> = _currentTitle.asStateFlow()

    private val _canGoBack = MutableStateFlow(false)
    val canGoBack: StateFlow<Boolean> = _canGoBack.asStateFlow()

    private val _canGoForward = MutableStateFlow(false)
    val canGoForward: StateFlow<Boolean> = _canGoForward.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // --- Repository flows ---
    val allBookmarks: StateFlow<List<Bookmark>> = repository.allBookmarks.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    /**
     * WhileSubscribed(5000) keeps the upstream query alive for 5 seconds after the last collector
     * leaves, and emptyList is what collectors see before the first database emission.
     */
    val allOfflineArticles: StateFlow<List<OfflineArticle>> = repository.allOfflineArticles.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    // --- Page specific checks ---
    private val _isCurrentBookmarked = MutableStateFlow(false)
    val isCurrentBookmarked: StateFlow<Boolean> = _isCurrentBookmarked.asStateFlow()

    private val _isCurrentSavedOffline = MutableStateFlow(false)
    val isCurrentSavedOffline: StateFlow<Boolean> = _isCurrentSavedOffline.asStateFlow()

    // --- Offline mode ---
    private val _selectedOfflineArticle = MutableStateFlow<OfflineArticle?>(null)
    val selectedOfflineArticle: StateFlow<OfflineArticle?> = _selectedOfflineArticle.asStateFlow()

    // --- Search ---
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * Recomputes whenever the list or the query changes. A blank query such as "  " returns the
     * whole list. Otherwise a bookmark is kept if its title or url contains the query, ignoring
     * case, so "News" matches a url ending in "/news".
     */
    val filteredBookmarks: StateFlow<List<Bookmark>> = combine(
        allBookmarks, _searchQuery
    ) { bookmarks, query ->
        if (query.isBlank()) {
            bookmarks
        } else {
            bookmarks.filter {
                it.title.contains(query, ignoreCase = true) ||
                it.url.contains(query, ignoreCase = true)
            }
        }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    /**
     * Uses the same blank-query and case-insensitive title-or-url rule as filteredBookmarks.
     */
    val filteredOfflineArticles: StateFlow<List<OfflineArticle>> = combine(
        allOfflineArticles, _searchQuery
    ) { articles, query ->
        if (query.isBlank()) {
            articles
        } else {
            articles.filter {
                it.title.contains(query, ignoreCase = true) ||
                it.url.contains(query, ignoreCase = true)
            }
        }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    /**
     * Placed after every property so that _currentUrl and repository already exist. A StateFlow
     * collector gets the current value at once, so the default URL is checked at startup. If URLs
     * arrive faster than checkPageStates finishes, only the latest one is processed.
     */
    init {
        // Observe URL changes to dynamically check state of the current page
        viewModelScope.launch {
            _currentUrl.collect { url ->
                checkPageStates(url)
            }
        }
    }

    fun setActiveTab(tab: AppTab) {
        _activeTab.value = tab
        // Switching back to the live web clears the selected offline article
        if (tab == AppTab.LIVE_WEB) {
            _selectedOfflineArticle.value = null
        }
    }

    fun updateUrl(url: String) {
        // Blank URLs and repeats of the current URL are dropped, so no page-state lookup is
        // triggered for them.
        if (url.isNotBlank() && url != _currentUrl.value) {
            _currentUrl.value = url
        }
    }

    fun updateTitle(title: String) {
        // A blank page title falls back to "Blot", the same text as the initial title.
        _currentTitle.value = if (title.isBlank()) "Blot" else title
    }

    fun setCanGoBack(canGo: Boolean) {
        _canGoBack.value = canGo
    }

    fun setCanGoForward(canGo: Boolean) {
        _canGoForward.value = canGo
    }

    fun setIsLoading(loading: Boolean) {
        _isLoading.value = loading
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    /**
     * The two flags are looked up one after the other, so the bookmark flag can update before the
     * offline flag does.
     */
    private suspend fun checkPageStates(url: String) {
        val bookmark = repository.getBookmarkByUrl(url)
        _isCurrentBookmarked.value = bookmark != null

        val offline = repository.getOfflineArticleByUrl(url)
        _isCurrentSavedOffline.value = offline != null
    }

    fun toggleBookmark() {
        // URL and title are captured before launching, so the toggle acts on the page shown at the
        // moment of the tap, even if navigation changes them while the coroutine runs.
        val url = _currentUrl.value
        val title = _currentTitle.value
        viewModelScope.launch {
            val existing = repository.getBookmarkByUrl(url)
            if (existing == null) {
                repository.insertBookmark(Bookmark(url = url, title = title))
                _isCurrentBookmarked.value = true
            } else {
                repository.deleteBookmarkById(existing.id)
                _isCurrentBookmarked.value = false
            }
        }
    }

    fun savePageOffline(html: String) {
        val url = _currentUrl.value
        val title = _currentTitle.value
        // A blank snapshot returns before any coroutine starts, and the saved-offline flag is left
        // unchanged.
        if (html.isBlank()) return

        viewModelScope.launch {
            repository.insertOfflineArticle(
                OfflineArticle(
                    url = url,
                    title = title,
                    html = html
                )
            )
            _isCurrentSavedOffline.value = true
        }
    }

    /**
     * Removes the article by id. It closes the reader only if that article is open, and clears the
     * saved-offline flag only when the article's url equals the current page.
     */
    fun deleteOfflineArticle(article: OfflineArticle) {
        viewModelScope.launch {
            repository.deleteOfflineArticleById(article.id)
            if (_selectedOfflineArticle.value?.id == article.id) {
                _selectedOfflineArticle.value = null
            }
            if (article.url == _currentUrl.value) {
                _isCurrentSavedOffline.value = false
            }
        }
    }

    /**
     * The bookmarked flag is cleared only if the deleted bookmark's url equals the page now shown.
     */
    fun deleteBookmark(bookmark: Bookmark) {
        viewModelScope.launch {
            repository.deleteBookmarkById(bookmark.id)
            if (bookmark.url == _currentUrl.value) {
                _isCurrentBookmarked.value = false
            }
        }
    }

    /**
     * Opens the reader on this article without changing activeTab.
     */
    fun selectOfflineArticle(article: OfflineArticle) {
        _selectedOfflineArticle.value = article
    }

    fun closeOfflineReader() {
        _selectedOfflineArticle.value = null
    }
}
