/*
 * Remembers one verified login so it can be checked later without the network. saveVerifiedLogin
 * stores a normalized identifier, a fresh random salt and a PBKDF2 digest of the password in
 * private shared preferences, replacing any earlier entry. canLoginOffline recomputes the digest
 * with the stored salt and compares it, and clear removes all three values. canLoginOffline
 * returns true only after a save.
 */
package com.welbenex.app.data.local

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class OfflineAuthStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun saveVerifiedLogin(identifier: String, password: String) {
        // A new salt on every save means the same password gives a different stored digest each
        // time.
        val salt = ByteArray(SALT_BYTES).also(SecureRandom()::nextBytes)
        val digest = derive(password, salt)

        preferences.edit()
            .putString(IDENTIFIER_KEY, normalizeIdentifier(identifier))
            .putString(SALT_KEY, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(DIGEST_KEY, Base64.encodeToString(digest, Base64.NO_WRAP))
            .apply()
    }

    fun canLoginOffline(identifier: String, password: String): Boolean {
        // If any of the three values is missing, because nothing was saved or clear ran, the
        // offline login fails.
        val savedIdentifier = preferences.getString(IDENTIFIER_KEY, null) ?: return false
        val salt = preferences.getString(SALT_KEY, null)?.let {
            Base64.decode(it, Base64.NO_WRAP)
        } ?: return false
        val expectedDigest = preferences.getString(DIGEST_KEY, null)?.let {
            Base64.decode(it, Base64.NO_WRAP)
        } ?: return false

        if (savedIdentifier != normalizeIdentifier(identifier)) return false
        // Both sides are 32-byte PBKDF2 outputs (256 key bits). A wrong password gives a different
        // array, and isEqual then returns false.
        return MessageDigest.isEqual(expectedDigest, derive(password, salt))
    }

    fun clear() {
        preferences.edit()
            .remove(IDENTIFIER_KEY)
            .remove(SALT_KEY)
            .remove(DIGEST_KEY)
            .apply()
    }

    private fun derive(password: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec)
                .encoded
        } finally {
            // Wipes the spec's copy of the password characters, even when the key factory throws.
            spec.clearPassword()
        }
    }

    // E-mails are kept as-is; phone numbers are reduced to digits, dropping a leading "266" from 11-digit numbers.
    private fun normalizeIdentifier(identifier: String): String {
        val value = identifier.trim().lowercase()
        if ('@' in value) return value
        val digits = value.filter(Char::isDigit)
        // Example: " +266 5012 3456" becomes the 11 digits 26650123456 and then 50123456, so it
        // matches a login saved as 50123456.
        return if (digits.length == 11 && digits.startsWith("266")) {
            digits.takeLast(8)
        } else {
            digits
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "ntc_offline_auth"
        private const val IDENTIFIER_KEY = "identifier"
        private const val SALT_KEY = "password_salt"
        private const val DIGEST_KEY = "password_digest"
        private const val SALT_BYTES = 16
        private const val ITERATIONS = 120_000
        private const val KEY_BITS = 256
    }
}
