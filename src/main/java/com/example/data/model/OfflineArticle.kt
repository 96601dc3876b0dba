package com.example.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// One saved copy per URL: saving the page again replaces it.
@Entity(tableName = "offline_articles", indices = [Index(value = ["url"], unique = true)])
data class OfflineArticle(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val url: String,
    val title: String,
    val html: String
)
