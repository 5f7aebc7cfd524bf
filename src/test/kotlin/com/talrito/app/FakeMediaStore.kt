package com.talrito.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.robolectric.Shadows.shadowOf

/**
 * Test stand-in for the system MediaStore (authority "media"): rows in an in-memory SQLite table,
 * one file per row, opened through ShadowContentResolver's stream suppliers.
 * Register with Robolectric.setupContentProvider(FakeMediaStore::class.java, "media").
 * Pending rows are hidden from queries unless QUERY_ARG_MATCH_PENDING = MATCH_INCLUDE.
 */
class FakeMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, coll TEXT, _display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0)")
        return true
    }

    private fun file(id: Long) = File(context!!.cacheDir, "fake-media/$id").apply { parentFile!!.mkdirs() }

    /** Selection for a collection uri or an item uri (…/id). */
    private fun where(uri: Uri, sel: String?, args: Array<String>?, pending: Boolean): Pair<String, Array<String>> {
        val id = uri.lastPathSegment!!.toLongOrNull()
        val coll = if (id != null) uri.path!!.substringBeforeLast('/') else uri.path!!
        var w = "coll = ?" + (if (id != null) " AND _id = $id" else "") + (if (pending) "" else " AND is_pending = 0")
        if (sel != null) w += " AND ($sel)"
        return w to arrayOf(coll, *(args ?: emptyArray()))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values).apply { put("coll", uri.path) }
        val id = db.insert("files", null, v)
        val item = ContentUris.withAppendedId(uri, id)
        // streams go straight to the row's file (a ParcelFileDescriptor would need java.io opened to reflection)
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(item) { FileOutputStream(file(id)) }
        shadowOf(context!!.contentResolver).registerInputStreamSupplier(item) { FileInputStream(file(id)) }
        return item
    }

    override fun query(uri: Uri, projection: Array<String>?, args: Bundle?, cancel: CancellationSignal?): Cursor {
        val pending = args?.getInt(MediaStore.QUERY_ARG_MATCH_PENDING) == MediaStore.MATCH_INCLUDE
        val (w, a) = where(uri, args?.getString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION),
            args?.getStringArray(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), pending)
        return db.query("files", projection, w, a, null, null, "_id")
    }

    override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, order: String?): Cursor {
        val (w, a) = where(uri, sel, args, false)
        return db.query("files", projection, w, a, null, null, order ?: "_id")
    }

    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?): Int {
        val (w, a) = where(uri, sel, args, true)
        return db.update("files", values, w, a)
    }

    override fun delete(uri: Uri, sel: String?, args: Array<String>?): Int {
        val (w, a) = where(uri, sel, args, true)
        db.query("files", arrayOf("_id"), w, a, null, null, null).use { while (it.moveToNext()) file(it.getLong(0)).delete() }
        return db.delete("files", w, a)
    }

    override fun getType(uri: Uri): String? = null
}
