/*
 * Keeps one SQLite database per process, reached through getInstance. It holds recorded events,
 * in-app rules keyed by id, and the content table, which ContentPzTable reaches through a
 * DbWrapper. EventRecorder stores events with insertEvent, and getEventRecords reads them back for
 * a content rule's query. The event and in-app rule methods catch any failure, log it and return
 * null, an empty list or -1 instead of throwing.
 */
package com.pritanor.android.contentpz2

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pritanor.android.eventdata.EventData
import com.pritanor.android.eventdata.EventRecord
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.model.ContentPzRule
import java.lang.ref.WeakReference

/** The SDK's SQLite store: the recorded events, the content personalisation rules and the in-app rules. */
class ContentPzStore private constructor(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    private val tag = ContentPzStore::class.java.simpleName

    override fun onCreate(db: SQLiteDatabase) {
        // While onCreate runs, asking the helper for writableDatabase again makes SQLiteOpenHelper
        // throw a recursive-call error. The wrapper is therefore pointed at db for createTable,
        // then reset so later table calls use writableDatabase again.
        dbWrapper.opening(db)
        contentPzTable.createTable()
        dbWrapper.opening(null)
        db.execSQL(
            "CREATE TABLE $TABLE_EVENTS (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, event_name TEXT, " +
                "event_payload TEXT, event_type TEXT, event_date INTEGER)"
        )
        db.execSQL("CREATE TABLE $TABLE_INAPP_RULES (id TEXT PRIMARY KEY, custom_payload TEXT)")
    }

    /**
     * Only the content table is migrated; SQLiteOpenHelper calls this only when the stored version
     * is below DB_VERSION.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        dbWrapper.opening(db)
        contentPzTable.upgradeTable(oldVersion, newVersion)
        dbWrapper.opening(null)
    }

    /**
     * Returns the new row id, or -1 when SQLite reports a failure or an exception is caught.
     */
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
        // Ordering by the autoincrement id with a limit of 1 reads only the latest row whose name
        // matches exactly, case included.
        readableDatabase.query(
            TABLE_EVENTS, null, "event_name = ?", arrayOf(eventName), null, null, "id DESC", "1"
        ).use { cursor -> if (cursor.moveToFirst()) toEventRecord(cursor) else null }
    } catch (t: Throwable) {
        SMTLogger.printStackTrace(t)
        null
    }

    /** Stores in-app rules, replacing the stored rule of the same id. */
    fun insertEvents(rules: ArrayList<EventData>) {
        try {
            // A failure midway stops the loop but keeps the rules already written.
            // CONFLICT_REPLACE makes a repeated appId overwrite its payload instead of failing.
            rules.forEach { rule ->
                writableDatabase.insertWithOnConflict(TABLE_INAPP_RULES, null, ContentValues().apply {
                    put("id", rule.appId)
                    put("custom_payload", rule.meta.customPayload)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    fun deleteEventsByGuid(ruleId: String) = deleteInAppRules(listOf(ruleId))

    /** Deletes the in-app rules of a list written as `('id1','id2')`. */
    fun deleteEventsByTestGuid(ruleIds: String) =
        deleteInAppRules(ruleIds.trim('(', ')').split(",").map { it.trim().trim('\'') }.filter { it.isNotEmpty() })

    /**
     * For the list form, "('12', '13')" loses its parentheses, splits at commas and drops spaces
     * and quotes. That gives "12" and "13" and the clause id IN (?,?), with both bound as
     * arguments. "()" yields no id and returns without touching the database.
     */
    private fun deleteInAppRules(ids: List<String>) {
        try {
            if (ids.isEmpty()) return
            writableDatabase.delete(TABLE_INAPP_RULES, "id IN (${ids.joinToString(",") { "?" }})", ids.toTypedArray())
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    private fun toEventRecord(cursor: android.database.Cursor) = EventRecord().apply {
        setEventId(cursor.getString(cursor.getColumnIndexOrThrow("event_id")))
        setEventName(cursor.getString(cursor.getColumnIndexOrThrow("event_name")))
        eventPayload = cursor.getString(cursor.getColumnIndexOrThrow("event_payload"))
        setEventType(cursor.getString(cursor.getColumnIndexOrThrow("event_type")))
        setEventDate(cursor.getString(cursor.getColumnIndexOrThrow("event_date")))
        SMTLogger.internal(tag, "Read event $eventName")
    }

    // content personalisation: the content table, created and upgraded with the database
    private val dbWrapper = DbWrapper(WeakReference(context), this)
    private val contentPzTable = ContentPzTable(dbWrapper)

    internal fun clear() = contentPzTable.deleteAll()

    // ruleIds: "('12', '13')", the rules to keep
    internal fun saveRuleIds(ruleIds: String) = contentPzTable.deleteOtherCampaigns(ruleIds)

    internal fun saveRule(rule: ContentPzRule) = contentPzTable.insertCampaign(rule)

    internal fun saveRules(rules: ArrayList<ContentPzRule>) = contentPzTable.insertData(rules)

    internal fun getWidgetIdArray(): Array<String> = contentPzTable.getAllWidgetNames()

    internal fun getAllCampaigns(): List<ContentPzRule> = contentPzTable.getAllCampaigns()

    internal fun getCampaignByWidgetName(widgetName: String): List<ContentPzRule> =
        contentPzTable.getCampaignsByWidgetName(widgetName)

    internal fun getCampaignsByIds(widgetNames: Array<String>): List<ContentPzRule> =
        contentPzTable.getCampaignsByWidgetNames(widgetNames)

    /**
     * The events matching a content rule's query (eventId, or else the lower-cased eventName) recorded after
     * its eventTime (epoch millis), newest first.
     */
    internal fun getEventRecords(query: HashMap<*, *>): List<EventRecord> = try {
        // A missing or non-Int eventId counts as 0 and sends the lookup to the name branch. A
        // missing or non-numeric eventTime becomes 0, so every event with a positive date matches.
        val eventId = query["eventId"] as? Int ?: 0
        val after = query["eventTime"]?.toString()?.toLongOrNull() ?: 0L
        // Example: eventId 22 with eventTime 5000 gives "event_id = ? AND event_date > ?" with
        // ["22", "5000"]. With eventId 0, eventName is compared as given against
        // LOWER(event_name), so it matches only when it is already lower case.
        val (where, args) = if (eventId != 0) "event_id = ? AND event_date > ?" to arrayOf(eventId.toString(), after.toString())
        else "LOWER(event_name) = ? AND event_date > ?" to arrayOf(query["eventName"].toString(), after.toString())
        // Events recorded in the same millisecond are ordered by id, so they still come newest
        // first.
        readableDatabase.query(TABLE_EVENTS, null, where, args, null, null, "event_date DESC, id DESC").use { cursor ->
            generateSequence { if (cursor.moveToNext()) toEventRecord(cursor) else null }.toList()
        }
    } catch (t: Throwable) {
        SMTLogger.printStackTrace(t)
        ArrayList()
    }

    companion object {
        private const val DB_NAME = "smartech.db"
        private const val DB_VERSION = 1
        const val TABLE_EVENTS = "events"
        const val TABLE_INAPP_RULES = "inapp_rules"

        @Volatile
        private var instance: ContentPzStore? = null

        /**
         * Double-checked locking over the volatile field builds one store per process. Only the
         * first call needs a live context, and it keeps that context's application context. A
         * cleared reference on that call throws out of this method.
         */
        fun getInstance(contextRef: WeakReference<Context>): ContentPzStore =
            instance ?: synchronized(this) {
                instance ?: ContentPzStore(contextRef.get()!!.applicationContext).also { instance = it }
            }
    }
}
