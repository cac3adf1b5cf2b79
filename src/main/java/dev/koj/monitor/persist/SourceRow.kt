/*
 * Room entity storing one source record as JSON under its key, with its adapter id.
 */
package dev.koj.monitor.persist

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sources")
data class SourceRow(
    @PrimaryKey val key: String,
    val adapterId: String,
    val payload: String,
)
