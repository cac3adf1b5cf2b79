/*
 * Room entity storing one queue record as JSON, keyed by id, with its generation.
 */
package dev.koj.monitor.persist

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "queue")
data class QueueRow(
    @PrimaryKey val id: String,
    val generation: Long,
    val payload: String,
)
