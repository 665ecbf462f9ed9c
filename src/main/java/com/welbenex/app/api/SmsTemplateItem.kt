/*
 * Holds one SMS body text with its name and language, keyed by id.
 */
package com.welbenex.app.api

data class SmsTemplateItem(
    val id: Int,
    val name: String,
    val language: String,
    val body: String
)
