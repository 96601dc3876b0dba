/*
 * Room database holding the bookmarks and offline_articles tables, built once per process and
 * handed out by getDatabase.
 */
package com.example.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.data.model.Bookmark
import com.example.data.model.OfflineArticle

@Database(entities = [Bookmark::class, OfflineArticle::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun offlineArticleDao(): OfflineArticleDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "blot.db")
                .build().also { instance = it }
        }
    }
}
