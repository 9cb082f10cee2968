/*
 * Exercises SettingsContentProvider through the application's ContentResolver. It inserts,
 * queries, updates and deletes typed key-value settings, both on the collection URI and on the
 * per-key URIs from getSettingUri, and checks that unmatched URIs are refused. Rows are read as a
 * key mapped to a (value, type) pair, so each assertion compares both the stored text and its
 * type.
 */
package com.mivonix.sanciguo

import android.content.ContentValues
import android.net.Uri
import com.mivonix.sanciguo.provider.SettingsContentProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsProviderTest {
    private val settings = Uri.parse("content://com.mivonix.sanciguo.settings/settings")
    /**
     * Registers the provider under its authority on first use, before the resolver is handed out,
     * so every call reaches it.
     */
    private val resolver by lazy {
        Robolectric.setupContentProvider(SettingsContentProvider::class.java, "com.mivonix.sanciguo.settings")
        RuntimeEnvironment.getApplication().contentResolver
    }

    /**
     * The type column is left out when null, which lets the test see what type the provider stores
     * by default.
     */
    private fun values(key: String, value: String, type: String?) =
        ContentValues().apply { put("key", key); put("value", value); type?.let { put("type", it) } }

    /** (value, type) of every row the uri answers. */
    private fun rows(uri: Uri) = resolver.query(uri, null, null, null, null)!!.use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) to (c.getString(1) to c.getString(2)) else null }.toMap()
    }

    @Test
    fun insertsQueriesUpdatesAndDeletesTypedSettings() {
        assertEquals(SettingsContentProvider.getSettingUri("volume"), resolver.insert(settings, values("volume", "7", "int")))
        resolver.insert(settings, values("dark", "true", "boolean"))
        assertEquals(mapOf("volume" to ("7" to "int")), rows(SettingsContentProvider.getSettingUri("volume")))
        assertEquals("true" to "boolean", rows(settings)["dark"])

        assertEquals(1, resolver.update(settings, values("volume", "loud", null), null, null))
        // An update that gives no type stores the type as string.
        assertEquals("loud" to "string", rows(SettingsContentProvider.getSettingUri("volume"))["volume"])

        assertEquals(1, resolver.delete(SettingsContentProvider.getSettingUri("volume"), null, null))
        assertEquals(0, resolver.delete(SettingsContentProvider.getSettingUri("volume"), null, null))
        // After deletion, a per-key query still answers one row for the key, with an empty value
        // and type string.
        assertEquals("" to "string", rows(SettingsContentProvider.getSettingUri("volume"))["volume"])
        // Only dark is left, so deleting the whole collection removes 1 row.
        assertEquals(1, resolver.delete(settings, null, null))
        assertTrue(rows(settings).isEmpty())
    }

    @Test
    fun refusesUnknownUris() {
        // Insert works only on the collection URI; on a per-key URI it returns null, while an
        // unknown path makes the query throw.
        assertNull(resolver.insert(SettingsContentProvider.getSettingUri("x"), values("x", "1", "int")))
        val error = runCatching { rows(Uri.parse("content://com.mivonix.sanciguo.settings/other")) }.exceptionOrNull()
        assertTrue(error is IllegalArgumentException)
    }
}
