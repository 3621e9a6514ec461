/*
 * ContentPzStore sets opening(db) before a table create or upgrade and clears it afterwards.
 * Between those two calls, every insert, update, delete and execSQL here goes to that instance.
 */
package com.pritanor.android.contentpz2

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.lang.ref.WeakReference

/**
 * The database the tables work on: the one being created or upgraded while that runs,
 * otherwise the helper's writable database.
 */
internal class DbWrapper(private val contextRef: WeakReference<Context>, private val helper: SQLiteOpenHelper) {
    private var openingDatabase: SQLiteDatabase? = null

    fun opening(db: SQLiteDatabase?) {
        openingDatabase = db
    }

    fun getContext(): WeakReference<Context> = contextRef

    /**
     * With no database, delete and update report 0 rows, insert reports -1 and execSQL does
     * nothing.
     */
    fun getDatabase(): SQLiteDatabase? = openingDatabase ?: helper.writableDatabase

    fun delete(table: String, where: String?, args: Array<String>?): Int = getDatabase()?.delete(table, where, args) ?: 0

    fun execSQL(sql: String) {
        getDatabase()?.execSQL(sql)
    }

    fun insert(table: String, nullColumnHack: String?, values: ContentValues): Long =
        getDatabase()?.insert(table, nullColumnHack, values) ?: -1L

    fun update(table: String, values: ContentValues, where: String, args: Array<String>): Int =
        getDatabase()?.update(table, values, where, args) ?: 0
}
