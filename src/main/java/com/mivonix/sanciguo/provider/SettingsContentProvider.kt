/*
 * Exposes the private "app_settings" SharedPreferences through content URIs: "settings" for the
 * whole set and "settings/<key>" for one entry. insert writes a value with the getter-matching
 * type it names and records that type under "<key>_type", which getSetting reads to pick the right
 * getter. getAllSettings infers types from the stored values instead, so the "_type" records show
 * up there as string rows. update always rewrites a value as a string. Every write commits with
 * apply() and then notifies observers of the URI it was given.
 */
package com.mivonix.sanciguo.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class SettingsContentProvider : ContentProvider() {

    companion object {
        private const val TAG = "SettingsProvider"
        private const val AUTHORITY = "com.mivonix.sanciguo.settings"
        private const val CONTENT_TYPE = "vnd.android.cursor.dir/vnd.fanshen.settings"
        private const val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.fanshen.settings"
        private const val SETTINGS = 1
        private const val SETTING_ITEM = 2

        private const val COLUMN_KEY = "key"
        private const val COLUMN_VALUE = "value"
        private const val COLUMN_TYPE = "type"

        private val URI_MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(AUTHORITY, "settings", SETTINGS)
            addURI(AUTHORITY, "settings/*", SETTING_ITEM)
        }

        private const val PREF_FILENAME = "app_settings"
        
        /**
         * The key is placed in the path as is, so it must be a single segment to reach
         * SETTING_ITEM in query, delete or update.
         */
        fun getSettingUri(key: String): Uri {
            return Uri.parse("content://$AUTHORITY/settings/$key")
        }
    }

    /**
     * Assigned only in a successful onCreate; any call made before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences

    /**
     * Returns false and leaves preferences unassigned when there is no context.
     */
    override fun onCreate(): Boolean {
        context?.let {
            preferences = it.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE)
            return true
        }
        return false
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // An unmatched URI throws rather than returning null, while an item URI without a last
        // segment returns null.
        return when {
            URI_MATCHER.match(uri) == SETTINGS -> getAllSettings()
            URI_MATCHER.match(uri) == SETTING_ITEM -> {
                val key = uri.lastPathSegment ?: return null
                getSetting(key)
            }
            else -> throw IllegalArgumentException("未知URI: $uri")
        }
    }

    private fun getAllSettings(): Cursor {
        val cursor = MatrixCursor(arrayOf(COLUMN_KEY, COLUMN_VALUE, COLUMN_TYPE))
        
        val allPrefs = preferences.all
        for ((key, value) in allPrefs) {
            // Types come from the runtime class of each value, so a string set is reported as
            // "unknown" and written out through its toString().
            val type = when (value) {
                is Boolean -> "boolean"
                is String -> "string"
                is Int -> "int"
                is Long -> "long"
                is Float -> "float"
                else -> "unknown"
            }
            
            cursor.addRow(arrayOf(key, value.toString(), type))
        }
        
        return cursor
    }

    /**
     * Always returns exactly one row. An absent key gives an empty value typed "string", so
     * callers cannot tell a missing key from an empty string. Example: after insert(key "volume",
     * value "5", type "int"), "volume_type" is "int", so getInt gives the row ("volume", "5",
     * "int").
     */
    private fun getSetting(key: String): Cursor {
        val cursor = MatrixCursor(arrayOf(COLUMN_KEY, COLUMN_VALUE, COLUMN_TYPE))
        
        if (preferences.contains(key)) {
            try {
                if (preferences.contains("${key}_type")) {
                    val storedType = preferences.getString("${key}_type", "")
                    
                    when (storedType) {
                        "boolean" -> cursor.addRow(arrayOf(key, preferences.getBoolean(key, false).toString(), "boolean"))
                        "string" -> cursor.addRow(arrayOf(key, preferences.getString(key, ""), "string"))
                        "int" -> cursor.addRow(arrayOf(key, preferences.getInt(key, 0).toString(), "int"))
                        "long" -> cursor.addRow(arrayOf(key, preferences.getLong(key, 0).toString(), "long"))
                        "float" -> cursor.addRow(arrayOf(key, preferences.getFloat(key, 0f).toString(), "float"))
                        else -> cursor.addRow(arrayOf(key, preferences.getString(key, ""), "string"))
                    }
                } else {
                    // With no type record the value is read back as a string.
                    cursor.addRow(arrayOf(key, preferences.getString(key, ""), "string"))
                }
            } catch (e: Exception) {
                cursor.addRow(arrayOf(key, preferences.getString(key, ""), "string"))
            }
        } else {
            cursor.addRow(arrayOf(key, "", "string"))
        }
        
        return cursor
    }

    override fun getType(uri: Uri): String? {
        return when (URI_MATCHER.match(uri)) {
            SETTINGS -> CONTENT_TYPE
            SETTING_ITEM -> CONTENT_ITEM_TYPE
            else -> null
        }
    }

    /**
     * Only the collection URI accepts inserts, and a key is required. Parsing example: type "int"
     * with value "abc" stores 0. A null value with "int", "float" or "long" throws
     * NullPointerException through !!. "boolean" maps "TRUE" to true and any other text to false.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (URI_MATCHER.match(uri) != SETTINGS || values == null) {
            return null
        }
        
        val key = values.getAsString(COLUMN_KEY) ?: return null
        val stringValue = values.getAsString(COLUMN_VALUE)
        val type = values.getAsString(COLUMN_TYPE)
        
        val editor = preferences.edit()
        
        when (type) {
            "int" -> editor.putInt(key, stringValue!!.toIntOrNull() ?: 0)
            "boolean" -> editor.putBoolean(key, stringValue?.toBoolean() ?: false)
            "float" -> editor.putFloat(key, stringValue!!.toFloatOrNull() ?: 0f)
            "long" -> editor.putLong(key, stringValue!!.toLongOrNull() ?: 0L)
            "string" -> editor.putString(key, stringValue)
            else -> editor.putString(key, stringValue)
        }
        
        // 类型另存于 "<key>_type"，供 getSetting 按原类型读取
        type?.let { editor.putString("${key}_type", it) }
        // When no type is given, no record is written, so any earlier "<key>_type" entry stays in
        // place.
        editor.apply()

        context?.contentResolver?.notifyChange(uri, null)
        // Observers of the collection URI are notified, and the caller gets back the item URI, for
        // example .../settings/volume.
        return Uri.withAppendedPath(uri, key)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return when (URI_MATCHER.match(uri)) {
            SETTINGS -> {
                // Clearing also removes every type record, and the count is 1 however many entries
                // existed.
                preferences.edit().clear().apply()
                context?.contentResolver?.notifyChange(uri, null)
                1
            }
            SETTING_ITEM -> {
                val key = uri.lastPathSegment ?: return 0
                // An absent key returns 0 without touching any leftover type record.
                if (preferences.contains(key)) {
                    preferences.edit()
                        .remove(key)
                        .remove("${key}_type")
                        .apply()
                    context?.contentResolver?.notifyChange(uri, null)
                    1
                } else {
                    0
                }
            }
            else -> 0
        }
    }

    override fun update(
            uri: Uri,
            values: ContentValues?,
            selection: String?,
            selectionArgs: Array<out String>?
    ): Int {
        if (values == null) return 0
        
        return when (URI_MATCHER.match(uri)) {
            // Reads the key from values and recurses with the matching item URI, so both URI forms
            // share one write path.
            SETTINGS -> {
                val key = values.getAsString(COLUMN_KEY) ?: return 0
                val valueUri = Uri.withAppendedPath(uri, key)
                update(valueUri, values, null, null)
            }
            SETTING_ITEM -> {
                val key = uri.lastPathSegment ?: return 0

                val stringValue = values.getAsString(COLUMN_VALUE)
                val editor = preferences.edit()
                // Every update stores a String and resets the type record to "string", so an int
                // written by insert turns into a string. The key is created if it is missing, and
                // 1 is returned either way.
                editor.putString(key, stringValue)
                editor.putString("${key}_type", "string")
                editor.apply()
                
                context?.contentResolver?.notifyChange(uri, null)
                1
            }
            else -> 0
        }
    }
}
