/*
 * Provides one shared Room database for the offers table and its OfferDao; getDatabase builds it
 * on first use and then returns the copy cached in INSTANCE.
 */
package com.elmetra.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.elmetra.data.local.dao.OfferDao
import com.elmetra.data.local.entities.OfferEntity

@Database(entities = [OfferEntity::class], version = 1)
abstract class AppDatabase : RoomDatabase() {

    abstract fun offerDao(): OfferDao

    companion object {
        /**
         * Volatile, so a value written inside the lock is seen by threads that read INSTANCE
         * before taking it.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // The application context keeps the cached database from holding the caller's
                // context.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "elmetra_database"
                )
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
