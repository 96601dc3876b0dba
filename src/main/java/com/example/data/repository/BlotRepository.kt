/*
 * Thin layer over the two DAOs: every call forwards unchanged, and the two list flows are obtained
 * once at construction and query only while collected.
 */
package com.example.data.repository

import com.example.data.database.BookmarkDao
import com.example.data.database.OfflineArticleDao
import com.example.data.model.Bookmark
import com.example.data.model.OfflineArticle
import kotlinx.coroutines.flow.Flow

class BlotRepository(
    private val bookmarkDao: BookmarkDao,
    private val offlineArticleDao: OfflineArticleDao
) {
    // Newest first; Room emits again whenever the table changes.
    val allBookmarks: Flow<List<Bookmark>> = bookmarkDao.getAll()
    val allOfflineArticles: Flow<List<OfflineArticle>> = offlineArticleDao.getAll()

    suspend fun getBookmarkByUrl(url: String): Bookmark? = bookmarkDao.getByUrl(url)
    suspend fun getOfflineArticleByUrl(url: String): OfflineArticle? = offlineArticleDao.getByUrl(url)

    suspend fun insertBookmark(bookmark: Bookmark) = bookmarkDao.insert(bookmark)
    /**
     * Replaces any saved copy for the same URL through the DAO's conflict rule, while
     * insertBookmark adds another row even for a URL already bookmarked.
     */
    suspend fun insertOfflineArticle(article: OfflineArticle) = offlineArticleDao.insert(article)

    suspend fun deleteBookmarkById(id: Long) = bookmarkDao.deleteById(id)
    suspend fun deleteOfflineArticleById(id: Long) = offlineArticleDao.deleteById(id)
}
