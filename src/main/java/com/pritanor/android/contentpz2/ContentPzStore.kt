package com.pritanor.android.contentpz2

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pritanor.android.eventdata.EventRecord
import com.pritanor.android.logger.SMTLogger
import java.lang.ref.WeakReference

/** The SDK's SQLite store: the recorded events. */
class ContentPzStore private constructor(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    private val tag = ContentPzStore::class.java.simpleName

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE_EVENTS (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, event_name TEXT, " +
                "event_payload TEXT, event_type TEXT, event_date INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun insertEvent(eventId: Int, eventName: String, eventPayload: String, eventType: String, eventDate: Long): Long =
        try {
            writableDatabase.insert(TABLE_EVENTS, null, ContentValues().apply {
                put("event_id", eventId)
                put("event_name", eventName)
                put("event_payload", eventPayload)
                put("event_type", eventType)
                put("event_date", eventDate)
            })
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
            -1
        }

    /** The latest event recorded under this name. */
    fun getEventRecord(eventName: String): EventRecord? = try {
        readableDatabase.query(
            TABLE_EVENTS, null, "event_name = ?", arrayOf(eventName), null, null, "id DESC", "1"
        ).use { cursor -> if (cursor.moveToFirst()) toEventRecord(cursor) else null }
    } catch (t: Throwable) {
        SMTLogger.printStackTrace(t)
        null
    }

    private fun toEventRecord(cursor: android.database.Cursor) = EventRecord().apply {
        setEventId(cursor.getString(cursor.getColumnIndexOrThrow("event_id")))
        setEventName(cursor.getString(cursor.getColumnIndexOrThrow("event_name")))
        eventPayload = cursor.getString(cursor.getColumnIndexOrThrow("event_payload"))
        setEventType(cursor.getString(cursor.getColumnIndexOrThrow("event_type")))
        setEventDate(cursor.getString(cursor.getColumnIndexOrThrow("event_date")))
        SMTLogger.internal(tag, "Read event $eventName")
    }

    companion object {
        private const val DB_NAME = "smartech.db"
        private const val DB_VERSION = 1
        const val TABLE_EVENTS = "events"

        @Volatile
        private var instance: ContentPzStore? = null

        fun getInstance(contextRef: WeakReference<Context>): ContentPzStore =
            instance ?: synchronized(this) {
                instance ?: ContentPzStore(contextRef.get()!!.applicationContext).also { instance = it }
            }
    }
}
