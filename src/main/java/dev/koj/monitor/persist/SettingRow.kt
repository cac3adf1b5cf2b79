package dev.koj.monitor.persist

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One setting: its key and its value as text. */
@Entity(tableName = "settings")
data class SettingRow(
    @PrimaryKey val key: String,
    val value: String,
)
