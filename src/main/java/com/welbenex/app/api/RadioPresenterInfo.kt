/*
 * Holds one presenter's numeric id, display name and optional photo URL.
 */
package com.welbenex.app.api

data class RadioPresenterInfo(val id: Int, val name: String, val photo_url: String?)
