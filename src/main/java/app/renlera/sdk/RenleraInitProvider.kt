/*
 * A content provider used only for its onCreate, which Android calls when the app process starts.
 * It uses the provider's context to build the Renlera web view through initSdkWithContextOnly,
 * logging failures and returning false. The data methods do nothing: queries, type lookups and
 * inserts return null, and deletes and updates report zero rows.
 */
package app.renlera.sdk

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import helpers.Logger

class RenleraInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        try {
            // Without a context, no web view can be built, so startup reports failure instead of
            // calling the SDK.
            if (context == null) {
                Logger.error("RenleraInitProvider", "context is null")
                return false
            }
            Renlera.initSdkWithContextOnly(context!!)
        } catch (e: Exception) {
            Logger.error("RenleraInitProvider", "unable to init sdk", e)
            return false
        }
        return true
    }

    override fun query(
        p0: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(p0: Uri): String? {
        return null
    }

    override fun insert(p0: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(p0: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(p0: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }
}
