/*
 * Room queries for offline_articles, like BookmarkDao except that insert uses REPLACE. With the
 * unique url index, saving a URL again deletes the old row and inserts the new one, which gets a
 * fresh id and so heads getAll.
 */
package com.example.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.model.OfflineArticle
import kotlinx.coroutines.flow.Flow

@Dao
interface OfflineArticleDao {
    @Query("SELECT * FROM offline_articles ORDER BY id DESC")
    fun getAll(): Flow<List<OfflineArticle>>

    @Query("SELECT * FROM offline_articles WHERE url = :url LIMIT 1")
    suspend fun getByUrl(url: String): OfflineArticle?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(article: OfflineArticle)

    @Query("DELETE FROM offline_articles WHERE id = :id")
    suspend fun deleteById(id: Long)
}
