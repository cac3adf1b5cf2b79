package dev.koj.monitor.persist

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Version 1 with no migrations registered on the builder below.
 */
@Database(
    entities = [SourceRow::class, QueueRow::class, SettingRow::class],
    version = 1,
    exportSchema = false,
)
abstract class MonitorDatabase : RoomDatabase() {
    abstract fun dao(): MonitorDao

    companion object {
        /**
         * The application context keeps the database from holding an Activity.
         * allowMainThreadQueries lets DAO calls run on the main thread.
         */
        fun create(context: Context): MonitorDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                MonitorDatabase::class.java,
                "koj-monitor.db",
            ).allowMainThreadQueries().build()
    }
}
