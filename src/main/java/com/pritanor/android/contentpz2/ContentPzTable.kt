/*
 * Stores content personalisation campaign rules in the SQLite table "contentPz", one row per
 * campaign id and widget name pair. insertCampaign inserts a new pair, rewrites an existing pair
 * whose modified date has changed, and otherwise leaves the row alone; deleteOtherCampaigns
 * removes every row whose campaign id is not in a supplied list. The read methods return only
 * "regular" campaigns whose from and to dates enclose the current time, sorted by ascending
 * priority, then newest modified date, then highest campaign id. Each row passes through
 * mapCursorToCampaign, which drops test campaigns not aimed at this device and parses the payload
 * into the rule. createTable must run before any reads or writes, and an upgrade from version 9 or
 * lower recreates the table empty. The public read and write methods catch and log database
 * errors, so a failure yields an empty result, false or no change.
 */
package com.pritanor.android.contentpz2

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteStatement
import com.pritanor.android.Smartech
import com.pritanor.android.contentpz.CampaignRulesParser
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.model.ContentPzRule
import com.pritanor.android.utility.SMTCommonUtility
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashSet

/**
 * Table helper over the wrapper's database; the table name "contentPz" is written out in each
 * query rather than held in a field.
 */
internal class ContentPzTable(private val wrapper: DbWrapper) : DbTable(wrapper) {

    private val tag = ContentPzTable::class.java.simpleName

    /**
     * Column names shared by the schema, every query, the ContentValues in insertCampaign and the
     * cursor reads in mapCursorToCampaign, so a rename has to be made in all of them and in the
     * stored schema through upgradeTable.
     */
    private val idColumn = "id"
    private val campaignIdColumn = "campaign_id"
    private val campaignNameColumn = "campaign_name"
    private val campaignTypeColumn = "campaign_type"
    private val widgetIdColumn = "widget_id"
    private val widgetNameColumn = "widget_name"
    private val payloadColumn = "payload"
    private val priorityColumn = "priority"
    private val fromDateColumn = "from_date"
    private val toDateColumn = "to_date"
    private val modifiedDateColumn = "modified_date"
    private val isTestColumn = "is_test"

    /**
     * Returns true when at least one row already holds this campaign id and widget name. Returns
     * false when the database is unavailable or the query throws, so insertCampaign then takes the
     * insert path.
     */
    private fun hasCampaign(contentPzRule: ContentPzRule): Boolean {
        var cursor: Cursor? = null
        try {
            cursor = wrapper.getDatabase()?.query(
                "contentPz",
                null,
                " $campaignIdColumn = ? AND $widgetNameColumn = ? ",
                arrayOf(contentPzRule.id.toString(), contentPzRule.widgetName),
                null, null, null
            )
            return cursor?.moveToFirst() == true
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        } finally {
            cursor?.close()
        }
        return false
    }

    /**
     * Returns true only when a row for the same campaign id and widget name stores a modified_date
     * different from the rule's, e.g. stored "A" and incoming "B". Under SQL rules a stored NULL
     * never satisfies "!=", so such rows are never reported as modified.
     */
    private fun isCampaignModified(contentPzRule: ContentPzRule): Boolean {
        var cursor: Cursor? = null
        try {
            // exit if modified date is null.
            if (contentPzRule.modifiedDate == null) return false
            cursor = wrapper.getDatabase()?.query(
                "contentPz",
                null,
                " $campaignIdColumn = ? AND $widgetNameColumn = ? AND $modifiedDateColumn != ? ",
                arrayOf(
                    contentPzRule.id.toString(),
                    contentPzRule.widgetName,
                    contentPzRule.modifiedDate
                ),
                null, null, null,
            )
            return cursor?.moveToFirst() == true
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        } finally {
            cursor?.close()
        }
        return false
    }

    /**
     * Compiles the CREATE TABLE IF NOT EXISTS statement and returns null if the database is
     * unavailable or compilation throws. campaign_id is not unique, so one campaign can occupy
     * several rows under different widget names. The from and to columns are declared LONG, which
     * SQLite gives numeric affinity, and is_test defaults to 0 when not supplied.
     */
    private fun getCreateTableStatement(): SQLiteStatement? {
        SMTLogger.internal(tag, "ContentPz - getContentPzRuleCreateStatement method executed")
        try {
            return wrapper.getDatabase()?.compileStatement(
                ("CREATE TABLE IF NOT EXISTS " + "contentPz" +
                        " ( $idColumn INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " $campaignIdColumn INTEGER," +
                        " $campaignNameColumn TEXT NOT NULL," +
                        " $campaignTypeColumn TEXT NOT NULL," +
                        " $widgetIdColumn TEXT," +
                        " $widgetNameColumn TEXT NOT NULL," +
                        " $payloadColumn TEXT NOT NULL," +
                        " $priorityColumn INTEGER," +
                        " $fromDateColumn LONG," +
                        "$toDateColumn LONG," +
                        "$modifiedDateColumn TEXT ," +
                        " $isTestColumn BOOLEAN DEFAULT 0 " +
                        " ) ")
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            e.printStackTrace()
        }
        return null
    }

    /**
     * Safe to call repeatedly because of IF NOT EXISTS; use closes the compiled statement after it
     * runs.
     */
    fun createTable() {
        SMTLogger.internal(tag, "ContentPz - createTable method executed")
        try {
            getCreateTableStatement()?.use { it.execute() }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            e.printStackTrace()
        }
    }

    /**
     * Removes every row but keeps the table.
     */
    fun deleteAll() {
        try {
            wrapper.delete("contentPz", null, null)
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Any upgrade that starts at version 9 or lower drops and recreates the table, discarding
     * stored campaigns; for example oldVersion 9 recreates it while oldVersion 10 leaves it
     * untouched.
     */
    override fun upgradeTable(oldVersion: Int, newVersion: Int) {
        super.upgradeTable(oldVersion, newVersion)
        SMTLogger.internal(tag, "ContentPz - upgradeTable method executed")
        if (oldVersion <= 9) {
            try {
                wrapper.execSQL("DROP TABLE IF EXISTS contentPz")
                createTable()
            } catch (e: Throwable) {
                SMTLogger.printStackTrace(e)
                e.printStackTrace()
            }
        }
    }

    /**
     * Retrieves all valid campaignPz records from the database.
     *
     * Returns the regular campaigns whose date range covers the current time.
     */
    fun getAllCampaigns(): List<ContentPzRule> {
        SMTLogger.internal(tag, "ContentPz - getAllCampaigns method executed")
        val campaignList = mutableListOf<ContentPzRule>()
        // The same timestamp fills both bounds, so a row qualifies when from_date <= now <=
        // to_date, with both ends inclusive.
        val currentTime = System.currentTimeMillis()
        SMTLogger.d(tag, "ContentPz - Current time for query: $currentTime")

        try {
            // Because the date columns have numeric affinity, SQLite compares the millisecond
            // strings bound here as numbers. Ordering example: priority 1 comes before priority 2,
            // and for equal priority the larger modified_date text comes first, then the larger
            // campaign_id.
            val cursor = wrapper.getDatabase()?.query(
                "contentPz",
                null,
                "$fromDateColumn <= ? AND $toDateColumn >= ? AND $campaignTypeColumn = ?",
                arrayOf(currentTime.toString(), currentTime.toString(), "regular"),
                null,
                null,
                "$priorityColumn ASC, $modifiedDateColumn DESC, $campaignIdColumn DESC"
            )

            // use closes the cursor. Rows that mapCursorToCampaign turns into null are skipped, so
            // the list can be shorter than the row count.
            cursor?.use { actualCursor ->
                if (actualCursor.moveToFirst()) {
                    SMTLogger.internal(tag, "ContentPz - Found campaigns. Processing results.")
                    do {
                        mapCursorToCampaign(actualCursor)?.let { campaignData ->
                            campaignList.add(campaignData)
                        }
                    } while (actualCursor.moveToNext())
                } else {
                    SMTLogger.internal(tag, "ContentPz - No campaigns found in the table.")
                }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            SMTLogger.e(tag, "ContentPz - Error fetching all campaigns: ${e.message}")
        }

        SMTLogger.internal(
            tag,
            "ContentPz - getAllCampaigns returning ${campaignList.size} campaigns."
        )
        // After an exception, returns whatever rows were collected before it.
        return campaignList
    }

    /**
     * Retrieves the valid campaignPz records for the specified widget name.
     *
     * The records are ordered by priority, then by newest modified date, then by campaign id.
     * If no campaignPz exists, an empty list will be returned
     */
    fun getCampaignsByWidgetName(widgetName: String): List<ContentPzRule> {
        SMTLogger.internal(
            tag,
            "ContentPz - getCampaignsByWidgetName executed for widgetName: $widgetName"
        )

        val campaignList = mutableListOf<ContentPzRule>()
        // Uses the same inclusive date window and "regular" filter as getAllCampaigns. The widget
        // name must match exactly under SQLite's default case-sensitive comparison.
        val currentTime = System.currentTimeMillis()

        try {
            // Query for all valid campaigns matching the widget name.
            val cursor = wrapper.getDatabase()?.query(
                "contentPz",
                null,
                "$widgetNameColumn = ? AND $fromDateColumn <= ? AND $toDateColumn >= ? AND $campaignTypeColumn = ?",
                arrayOf(widgetName, currentTime.toString(), currentTime.toString(), "regular"),
                null,
                null,
                "$priorityColumn ASC, $modifiedDateColumn DESC, $campaignIdColumn DESC"
            )

            cursor?.use { actualCursor ->
                if (actualCursor.moveToFirst()) {
                    SMTLogger.internal(
                        tag,
                        "ContentPz - Found matching widgets for name: $widgetName. Processing results."
                    )
                    do {
                        mapCursorToCampaign(actualCursor)?.let { campaignData ->
                            campaignList.add(campaignData)
                        }
                    } while (actualCursor.moveToNext())
                } else {
                    SMTLogger.internal(
                        tag,
                        "ContentPz - No widgets found for name: $widgetName."
                    )
                }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            SMTLogger.e(tag, "ContentPz - Error fetching campaigns by widget name: ${e.message}")
        }

        SMTLogger.internal(
            tag,
            "ContentPz - getCampaignsByWidgetName returning ${campaignList.size} campaigns."
        )
        return campaignList
    }

    /**
     * Passes each rule to insertCampaign one at a time without opening a transaction here. Because
     * insertCampaign catches its own errors, one failing rule does not stop the others, and rules
     * written earlier stay stored.
     */
    fun insertData(contentPzRules: ArrayList<ContentPzRule>) {
        SMTLogger.internal(tag, "ContentPz - insertData method executed")
        try {
            contentPzRules.forEach { contentPzRule ->
                insertCampaign(contentPzRule)
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Upsert keyed on campaign id and widget name: insert when no row exists, overwrite when the
     * stored modified date differs, and otherwise do nothing.
     */
    fun insertCampaign(data: ContentPzRule) {
        try {
            // Rules with an empty widget name, or with the literal text "null", are never stored.
            if (data.widgetName.isNotEmpty() && data.widgetName != "null") {
                // The same values serve both the insert and the update, so an update overwrites
                // every column except the autoincrement id.
                val contentValues = ContentValues().apply {
                    put(campaignIdColumn, data.id)
                    put(campaignNameColumn, data.campaignName)
                    put(campaignTypeColumn, data.campaignType)
                    put(payloadColumn, data.payload)
                    put(widgetIdColumn, data.widgetId)
                    put(widgetNameColumn, data.widgetName)
                    put(priorityColumn, data.priority)
                    put(fromDateColumn, data.fromDate)
                    put(toDateColumn, data.toDate)
                    put(modifiedDateColumn, data.modifiedDate)
                    put(isTestColumn, data.isTest)
                }
                if (hasCampaign(data).not()) {
                    val insertedRowId = wrapper.insert("contentPz", null, contentValues)
                    SMTLogger.i(
                        tag,
                        "ContentPz: Inserted CampaignId: ${data.id} & row ID: $insertedRowId"
                    )
                    // The code treats -1 as a failed insert and only logs it; nothing is retried.
                    if (insertedRowId == -1L) {
                        SMTLogger.e(tag, "ContentPz - Campaign insertion failed")
                    }
                } else if (isCampaignModified(data)) {
                    SMTLogger.d(
                        tag,
                        "ContentPz - Campaign modified for CampaignId: ${data.id}"
                    )
                    // Updates every row holding this pair. A count of 0 is only logged.
                    val result = wrapper.update(
                        "contentPz", contentValues,
                        "$campaignIdColumn = ? AND $widgetNameColumn = ?",
                        arrayOf(data.id.toString(), data.widgetName),
                    )
                    SMTLogger.i(
                        tag,
                        "ContentPz - Campaign modified result fot CampaignId: ${data.id} is $result"
                    )
                    if (result == 0) {
                        SMTLogger.e(tag, "ContentPz - None of the Campaign got updated")
                    }
                } else {
                    SMTLogger.d(
                        tag,
                        "ContentPz - Modified date is not change. CampaignId: ${data.id} not modified"
                    )
                }
            } else {
                SMTLogger.internal(
                    tag,
                    "ContentPz - Widget name is null or empty. Skipping insertion."
                )
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Keeps only rows whose campaign id appears in campaignIds; an empty string clears the whole
     * table instead.
     */
    fun deleteOtherCampaigns(campaignIds: String) {
        SMTLogger.i(tag, "ContentPz - deleteOtherContentPz method executed campaignId: $campaignIds")
        try {

            if (campaignIds.isNotEmpty()) {
                // campaignIds holds the value list of the NOT IN clause; each id is bound as an argument.
                val ids = parseCampaignIds(campaignIds)
                // joinToString's default ", " separator yields one placeholder per id, e.g. "?, ?"
                // for two ids.
                val placeholders = ids.joinToString { "?" }
                val count =
                    wrapper.delete(
                        "contentPz",
                        "$campaignIdColumn NOT IN ($placeholders)",
                        ids.toTypedArray()
                    )
                SMTLogger.i(
                    tag,
                    "ContentPz - deleteOtherContentPz for campaignId: $campaignIds result is $count"
                )
            } else {
                val count = wrapper.delete("contentPz", null, null)
                SMTLogger.i(
                    tag,
                    "ContentPz - Deleted table when campaignId are null and result is $count"
                )
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Strips one outer pair of parentheses, splits on commas, trims spaces and quote characters,
     * and drops empty pieces. For example "('12', \"15\" ,)" becomes ["12", "15"].
     */
    private fun parseCampaignIds(campaignIds: String): List<String> =
        campaignIds.trim().removePrefix("(").removeSuffix(")")
            .split(",")
            .map { it.trim().trim('\'', '"').trim() }
            .filter { it.isNotEmpty() }

    /**
     * Collects the distinct widget names of regular campaigns, ignoring the date window.
     * Duplicates collapse in the HashSet, so the returned array has no set order.
     */
    fun getAllWidgetNames(): Array<String> {
        SMTLogger.internal(tag, "ContentPz - getAllWidgetNames executed")
        val widgetNames = HashSet<String>()

        try {
            val cursor = wrapper.getDatabase()?.query(
                "contentPz",
                arrayOf(widgetNameColumn),
                "$campaignTypeColumn = ?",
                arrayOf("regular"),
                null, null, null,
            )

            cursor?.use { actualCursor ->
                val columnIndex = actualCursor.getColumnIndex(widgetNameColumn)
                if (columnIndex != -1) {
                    // A fresh cursor sits before the first row, so moveToNext alone visits every
                    // row.
                    while (actualCursor.moveToNext()) {
                        val widgetName = actualCursor.getString(columnIndex)
                        widgetNames.add(widgetName)
                    }
                } else {
                    SMTLogger.e(tag, "ContentPz - KEY_WIDGET_NAME column not found in cursor.")
                }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }

        val allWidgetNames = widgetNames.toTypedArray()
        SMTLogger.internal(tag, "ContentPz - All widget names ${allWidgetNames.contentToString()}")

        return allWidgetNames
    }

    /**
     * Same filters and order as getCampaignsByWidgetName, but matches any of several widget names
     * in one query.
     */
    fun getCampaignsByWidgetNames(names: Array<String>): List<ContentPzRule> {
        SMTLogger.internal(
            tag,
            "ContentPz - getMultipleCampaignByWidgetNames executed for widgetNames: ${
                names.joinToString()
            }"
        )

        val campaignList = mutableListOf<ContentPzRule>()

        // Returns early so that no query is built with an empty placeholder list.
        if (names.isEmpty()) {
            SMTLogger.internal(tag, "ContentPz - No widget names provided. Returning empty list.")
            return campaignList
        }

        try {
            val currentTime = System.currentTimeMillis()
            // One "?" per name, e.g. ["home", "cart"] gives "widget_name IN (?, ?)".
            val placeholders = names.joinToString { "?" }
            val whereClause =
                "$widgetNameColumn IN ($placeholders) " + " AND $fromDateColumn <= ? AND $toDateColumn >= ? AND $campaignTypeColumn = ?"
            // The argument order must follow the placeholder order: the names first, then now
            // twice, then "regular". For the example above that is [home, cart, now, now,
            // regular].
            val whereArgsList = names.toMutableList()
            whereArgsList.addAll(
                listOf(
                    currentTime.toString(),
                    currentTime.toString(),
                    "regular"
                )
            )

            val cursor = wrapper.getDatabase()?.query(
                "contentPz",
                null,
                whereClause,
                whereArgsList.toTypedArray(),
                null, null,
                "$priorityColumn ASC, $modifiedDateColumn DESC, $campaignIdColumn DESC"
            )

            cursor?.use { actualCursor ->
                if (actualCursor.moveToFirst()) {
                    SMTLogger.internal(
                        tag,
                        "ContentPz - Found matching campaigns for names: ${
                            names.joinToString()
                        }. Mapping data."
                    )
                    do {
                        mapCursorToCampaign(actualCursor)?.let { campaignData ->
                            campaignList.add(campaignData)
                        }
                    } while (actualCursor.moveToNext())
                } else {
                    SMTLogger.internal(
                        tag,
                        "ContentPz - No campaigns found for names: ${names.joinToString()}."
                    )
                }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            SMTLogger.e(
                tag,
                "ContentPz - Error fetching multiple campaigns by widget names: ${e.message}"
            )
        }

        SMTLogger.internal(
            tag,
            "ContentPz - getMultipleCampaignByWidgetNames returning ${campaignList.size} campaign(s)."
        )
        return campaignList
    }

    /**
     * Maps a single row from the Cursor to a ContentPzRule object.
     * Returns null for a test campaign whose GUID list does not contain this test device.
     */
    private fun mapCursorToCampaign(cursor: Cursor): ContentPzRule? {
        // Builds a fresh rule for each row. Columns missing from the cursor fall back to 0 or "".
        val contentPzRule = ContentPzRule()

        val idIndex = cursor.getColumnIndex(campaignIdColumn)
        val campaignNameIndex = cursor.getColumnIndex(campaignNameColumn)
        val campaignTypeIndex = cursor.getColumnIndex(campaignTypeColumn)
        val widgetIdIndex = cursor.getColumnIndex(widgetIdColumn)
        val widgetNameIndex = cursor.getColumnIndex(widgetNameColumn)
        val payloadIndex = cursor.getColumnIndex(payloadColumn)
        val fromDateIndex = cursor.getColumnIndex(fromDateColumn)
        val toDateIndex = cursor.getColumnIndex(toDateColumn)
        val modifiedDateIndex = cursor.getColumnIndex(modifiedDateColumn)
        val isTestIndex = cursor.getColumnIndex(isTestColumn)
        val priorityIndex = cursor.getColumnIndex(priorityColumn)

        // is_test and payload are read before the other fields because the test-device check below
        // needs both.
        val isTestCampaign = if (isTestIndex != -1) {
            cursor.getInt(isTestIndex) == 1
        } else false
        contentPzRule.isTest = isTestCampaign
        contentPzRule.payload = if (payloadIndex != -1) cursor.getString(payloadIndex) else ""

        // Block to handle test campaign logic.
        if (contentPzRule.isTest) {
            SMTLogger.internal(
                tag,
                "ContentPz - mapCursorToContentPzRule - Campaign is marked as test."
            )
            // runCatching is inline, so the return null inside leaves mapCursorToCampaign itself.
            // If the device check or JSON parsing throws, the error is logged and the rule is
            // kept.
            val result = kotlin.runCatching {
                if (SMTCommonUtility.isThisTestDevice(wrapper.getContext())) {
                    val uniqueGuid = Smartech.getInstance(wrapper.getContext()).deviceUniqueId
                    val whomToArray =
                        JSONObject(contentPzRule.payload)
                            .optJSONObject("whomTo")?.optJSONArray("guid")

                    // The rule is dropped only when this is a test device and the payload's
                    // whomTo.guid array is non-empty and lacks this device's id. A missing or
                    // empty array, or a non-test device, keeps the rule.
                    if (whomToArray != null && whomToArray.length() > 0 && SMTCommonUtility.checkGuidPresentInTestList(
                            uniqueGuid,
                            whomToArray
                        ).not()
                    ) {
                        SMTLogger.internal(
                            tag,
                            "ContentPz - mapCursorToContentPzRule - GUID not found in test GUID list."
                        )
                        return null
                    }
                }
            }
            result.exceptionOrNull()?.let {
                SMTLogger.printStackTrace(it)
            }
        }

        // The date columns are read as strings, so numeric values stored there come back as their
        // text form.
        contentPzRule.id = if (idIndex != -1) cursor.getInt(idIndex) else 0
        contentPzRule.campaignName =
            if (campaignNameIndex != -1) cursor.getString(campaignNameIndex) else ""
        contentPzRule.campaignType =
            if (campaignTypeIndex != -1) cursor.getString(campaignTypeIndex) else ""
        contentPzRule.widgetId = if (widgetIdIndex != -1) cursor.getInt(widgetIdIndex) else 0
        contentPzRule.widgetName =
            if (widgetNameIndex != -1) cursor.getString(widgetNameIndex) else ""
        contentPzRule.fromDate = if (fromDateIndex != -1) cursor.getString(fromDateIndex) else ""
        contentPzRule.toDate = if (toDateIndex != -1) cursor.getString(toDateIndex) else ""
        contentPzRule.modifiedDate =
            if (modifiedDateIndex != -1) cursor.getString(modifiedDateIndex) else ""
        contentPzRule.priority = if (priorityIndex != -1) cursor.getInt(priorityIndex) else 0

        // Parse the payload into the rule.
        CampaignRulesParser().populateRule(contentPzRule.payload, contentPzRule)

        return contentPzRule
    }

    companion object {

    }
}
