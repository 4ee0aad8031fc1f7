package com.ai.face.core.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import app.logging.db.LogDao

/**
 * The Room database with system_search_log and analysis_android_log; one per process.
 * DatabaseManger_Impl is its implementation in Room's generated form.
 */
abstract class DatabaseManger : RoomDatabase() {
    abstract fun logDao(): LogDao

    companion object {
        @Volatile
        private var instance: DatabaseManger? = null

        fun getInstance(context: Context): DatabaseManger {
            if (instance == null) {
                synchronized(DatabaseManger::class.java) {
                    if (instance == null) {
                        // The usage check reads and writes on the main thread.
                        instance = Room.databaseBuilder(context.applicationContext, DatabaseManger::class.java, "face_ai_log.db")
                            .allowMainThreadQueries()
                            .build()
                    }
                }
            }
            return instance!!
        }
    }
}
