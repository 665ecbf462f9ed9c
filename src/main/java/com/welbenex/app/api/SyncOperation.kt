/*
 * Describes one change as an entity, an action and string-valued fields, with an optional base
 * timestamp.
 */
package com.welbenex.app.api

data class SyncOperation(
    val operation_id: String,
    val entity: String,
    val action: String,
    val data: Map<String, String>,
    val base_updated_at: String? = null
)
