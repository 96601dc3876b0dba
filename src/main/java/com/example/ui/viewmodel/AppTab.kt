package com.example.ui.viewmodel

// Top-level tabs of the app.
enum class AppTab { LIVE_WEB, BOOKMARKS, OFFLINE_LIBRARY }
