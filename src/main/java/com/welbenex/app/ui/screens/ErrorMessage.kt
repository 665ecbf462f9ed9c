/*
 * Gives a JSON body's "message", or fallback when null, blank or unparsable.
 */
package com.welbenex.app.ui.screens

import org.json.JSONObject

fun errorMessage(body: String?, fallback: String): String =
    runCatching { JSONObject(body ?: "").optString("message").ifBlank { fallback } }
        .getOrDefault(fallback)
