/*
 * Provides the process-wide Room database that stores downloaded content records. It is built
 * lazily on first request and upgraded in place from version 2 through the registered migrations.
 */
package com.brasaren.vpsdhulubia.ui.downloads

import android.app.Application
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import shared.app.core.features.downloads.DownloadContentEntity
import shared.app.core.features.downloads.DownloadDao

@Database(
    version = 4,
    entities = [DownloadContentEntity::class]
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun downloadDao(): DownloadDao

     companion object {

        /**
         * Volatile so a database published by one thread is seen by the unlocked fast-path read in
         * getInstance.
         */
        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Application): AppDatabase {
            instance?.let { return it }

            // The second check inside the lock stops two threads that both saw null from building
            // two databases.
            synchronized(this) {
                instance?.let { return it }

                val database = Room.databaseBuilder(
                    context,
                    AppDatabase::class.java,
                    "download_media_database"
                ).addMigrations(
                    MIGRATION_2_3,
                    MIGRATION_3_4
                ).build()
                instance = database
                return database
            }
        }

        /**
         * Closes and forgets the current database; the next getInstance call builds a new one.
         */
        fun clearInstance() {
            instance?.let { if (it.isOpen) it.close() }
            instance = null
        }

        /**
         * Each migration adds one text column and keeps existing rows, so a version-2 file reaches
         * version 4 by running 2 to 3 and then 3 to 4. No path is registered from any version
         * below 2.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """ALTER TABLE download_content_table ADD COLUMN activity_name TEXT"""
                )
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """ALTER TABLE download_content_table ADD COLUMN level TEXT"""
                )
            }
        }
    }
}
