/*
 * Opens the web admin's user page in a browser and closes itself, so nothing of it stays on the
 * back stack.
 */
package com.welbenex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.welbenex.app.api.ApiClient

/**
 * User Management (admin drawer item). Users are managed in the web admin, so this opens its user
 * page in the browser, the way MainActivity.openWebAdmin builds the address, and finishes.
 */
class UserManagementActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An api/ ending is removed before users is added; a base without that ending just gets
        // users appended.
        val adminUrl = ApiClient.baseUrl.removeSuffix("api/") + "users"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(adminUrl)))
        finish()
    }
}
