/*
 * Checks OfflineAuthStore's matching rules directly. An email matches regardless of case and
 * surrounding spaces, and a mobile matches with or without 266, a plus sign or spaces. The
 * password must match exactly, only the latest saved login counts, and an empty or cleared store
 * refuses everything.
 */
package com.welbenex.app.data.local

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineAuthStoreTest {
    /**
     * Built afresh for each test against Robolectric's new application, so the empty-store test
     * starts with nothing saved.
     */
    private val store = OfflineAuthStore(ApplicationProvider.getApplicationContext())

    @Test
    fun theSavedLoginMatchesAnyWritingOfItsIdentifierAndOnlyItsPassword() {
        store.saveVerifiedLogin(" Admin@NTC.example ", "s3cret-pass")
        assertTrue(store.canLoginOffline("admin@ntc.example", "s3cret-pass"))
        // Only the first letter's case differs, so passwords are compared exactly.
        assertFalse(store.canLoginOffline("admin@ntc.example", "S3cret-pass"))
        assertFalse(store.canLoginOffline("scanner@ntc.example", "s3cret-pass"))

        // Saving again replaces the login; a mobile matches with or without 266 and spaces.
        store.saveVerifiedLogin("+266 5800 0001", "s3cret-pass")
        assertFalse(store.canLoginOffline("admin@ntc.example", "s3cret-pass"))
        assertTrue(store.canLoginOffline("58000001", "s3cret-pass"))
        assertTrue(store.canLoginOffline("5800 0001", "s3cret-pass"))
        assertTrue(store.canLoginOffline("26658000001", "s3cret-pass"))
        assertFalse(store.canLoginOffline("58000002", "s3cret-pass"))
    }

    @Test
    fun nothingSavedOrClearedRefuses() {
        assertFalse(store.canLoginOffline("58000001", "s3cret-pass"))
        store.saveVerifiedLogin("58000001", "s3cret-pass")
        assertTrue(store.canLoginOffline("+26658000001", "s3cret-pass"))
        store.clear()
        assertFalse(store.canLoginOffline("58000001", "s3cret-pass"))
    }
}
