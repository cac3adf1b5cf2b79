/*
 * Serializable singleton with no properties, so requests carry no fields.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.Serializable

@Serializable
object UploadAttemptsRequestDto
