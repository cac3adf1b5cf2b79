package dev.koj.monitor.persist

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Every statement is parameterized - no string interpolation into SQL anywhere below. */
@Dao
interface MonitorDao {
    @Query("SELECT payload FROM sources")
    fun allSourcePayloads(): List<String>

    /**
     * Null when no source row has this key.
     */
    @Query("SELECT payload FROM sources WHERE `key` = :key")
    fun sourcePayload(key: String): String?

    /**
     * REPLACE overwrites an existing row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putSource(row: SourceRow)

    @Query("SELECT payload FROM queue")
    fun allQueuePayloads(): List<String>

    /**
     * Null when no queue row has this id.
     */
    @Query("SELECT payload FROM queue WHERE id = :id")
    fun queuePayload(id: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putQueue(row: QueueRow)

    /**
     * The column name is quoted because key is an SQL keyword.
     */
    @Query("SELECT value FROM settings WHERE `key` = :key")
    fun setting(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putSetting(row: SettingRow)
}
