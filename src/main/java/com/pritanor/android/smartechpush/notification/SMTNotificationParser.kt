/*
 * Turns a push JSON object into SMTNotificationData in one pass. parse fills the top-level fields,
 * then hands the "smtUi" object to parseUi, which delegates layout styling to parseLayoutUi. All
 * model constructors are positional, so argument order must match their declarations. Missing keys
 * become null for strings and explicit defaults for numbers. Array entries that are not objects
 * are dropped, not failed on.
 */
package com.pritanor.android.smartechpush.notification

import com.pritanor.android.smartechpush.notification.SMTNotificationConstants.*
import com.pritanor.android.smartechpush.notification.carousel.SMTCarouselItemData
import com.pritanor.android.smartechpush.notification.models.*
import org.json.JSONArray
import org.json.JSONObject

/** Reads a Smartech payload ("smtPayload") into SMTNotificationData; keys as in SMTNotificationConstants. */
internal object SMTNotificationParser {

    /**
     * No exception is thrown for absent or wrongly typed keys: strings go through str and numbers
     * through opt calls with defaults.
     */
    fun parse(payload: JSONObject): SMTNotificationData {
        // Action buttons go into the constructor. Each needs a name and a deeplink, and both may
        // come back null.
        val data = SMTNotificationData(payload.optJSONArray(NOTIF_ACTION_BUTTON_KEY)?.let { buttons ->
            list(buttons) { SMTActionButtonData(it.str(NOTIF_ACTION_NAME_KEY), it.str(NOTIF_ACTION_DEEPLINK_KEY)) }
        })
        // The raw JSON is kept as text and later handed to the app with a click.
        data.mPayload = payload.toString()
        // Unlike the other strings, the trid uses optString directly, so a missing trid becomes ""
        // rather than null.
        data.mTrid = payload.optString(NOTIF_TR_ID_KEY)
        data.mNotificationType = payload.str(NOTIF_TYPE_KEY)
        // The HTML variant wins: with both keys present, the HTML title is stored.
        data.mTitle = payload.str(NOTIF_TITLE_HTML_KEY) ?: payload.str(NOTIF_TITLE_KEY)
        data.mSubtitle = payload.str(NOTIF_SUB_TITLE_HTML_KEY) ?: payload.str(NOTIF_SUBTITLE_KEY)
        // The message falls through three keys, and the body key is the last resort.
        data.mMessage = payload.str(NOTIF_MESSAGE_HTML_KEY) ?: payload.str(NOTIF_MESSAGE_KEY) ?: payload.str(NOTIF_BODY_KEY)
        data.mDeepLinkPath = payload.str(NOTIF_DEEPLINK_KEY)
        data.mMediaUrl = payload.str(NOTIF_MEDIA_URL_KEY) ?: payload.str(NOTIF_IMAGE_URL_KEY)
        // Only the value 1 makes a push sticky; absence or any other value does not.
        data.mStickyEnabled = payload.optInt(NOTIF_STICKEY_ENABLED_KEY) == 1
        data.mIsScheduledPN = payload.optInt(NOTIF_IS_SCHEDULED_PN)
        data.mIsSnoozedNotification = payload.optInt(NOTIF_IS_SNOOZED_PN)
        // A missing meta falls back to an empty JSON object, "{}".
        data.mPNMeta = payload.str(NOTIF_PN_META_KEY) ?: "{}"
        // A missing source means 1.
        data.mSource = payload.optInt(NOTIF_SOURCE_TYPE, 1)
        data.mCustomPayload = payload.str(NOTIF_CUSTOM_PAYLOAD_KEY)
        data.mChannelId = payload.str(NOTIF_CHANNEL_ID_KEY)
        payload.optJSONObject(NOTIF_SMT_ATTRIBUTE_PAYLOAD_KEY)?.let { attributes ->
            data.mSmtAttributePayload = HashMap(attributes.keys().asSequence().associateWith { attributes.optString(it) })
        }
        data.smtReplyActionButton = payload.optJSONObject(NOTIF_REPLY_ACTION_BUTTON)?.let {
            SMTReplyButtonData(it.str(NOTIF_REPLY_ACTION_BUTTON_NAME))
        }
        data.mCarouselList = payload.optJSONArray(NOTIF_CAROUSEL_KEY)?.let { items ->
            list(items) {
                SMTCarouselItemData(it.str(NOTIF_CAROUSEL_IMG_TITLE_KEY), it.str(NOTIF_CAROUSEL_IMG_MSG_KEY),
                    it.str(NOTIF_CAROUSEL_IMG_URL_KEY), it.str(NOTIF_CAROUSEL_IMG_DEEPLINK_KEY))
            }
        }
        // Without "smtUi", mSmtUi stays null and the generators skip all custom styling.
        data.mSmtUi = payload.optJSONObject(NOTIF_SMT_UI_KEY)?.let { parseUi(it) }
        return data
    }

    private fun parseUi(ui: JSONObject) = SMTUiData(
        ui.optInt(NOTIF_LAYOUT_ID),
        ui.optInt(NOTIF_FALLBACK_LAYOUT_ID),
        ui.str(NOTIF_BG_SOLID_COLOR_KEY),
        strings(ui.optJSONArray(NOTIF_BG_GRADIENT_COLOR_KEY)),
        ui.optJSONObject(NOTIF_TIMER_KEY)?.let {
            // The timer type defaults to the plain countdown, which takes the chronometer branch
            // of addTimerComponent. The last argument is the parse time.
            SMTTimerData(it.optLong(NOTIF_TIMER_END_TIME_KEY), it.str(NOTIF_TIMER_TEXT_COLOR_KEY), it.str(NOTIF_TIMER_BG_COLOR_KEY),
                it.str(NOTIF_TIMER_FEEDBACK_TEXT_KEY), it.optInt(NOTIF_TIMER_TYPE_KEY, SMTTimerNotificationTypes.SMT_NOTIFICATION_TIMER_TYPE.type), it.str(NOTIF_PROGRESS_BAR_TIMER_TEXT_KEY),
                System.currentTimeMillis())
        },
        ui.optJSONObject(NOTIF_RATING_BAR_KEY)?.let {
            // The scale defaults to 5 and the type to icon, so a bare rating object yields five
            // icon items.
            SMTRatingData(it.optJSONArray(NOTIF_RB_BTN)?.let { buttons -> list(buttons) { b -> SMTRatingButtonData(b.str(NOTIF_RB_BTN_TEXT)) } },
                it.str(NOTIF_RB_CONFIRM_BUTTON), it.str(NOTIF_RB_DEEPLINK), it.str(NOTIF_RB_UNSELECTED_ICON),
                it.str(NOTIF_RB_UNSELECTED_TEXT_COLOR), it.optInt(NOTIF_RB_SCALE, 5), it.str(NOTIF_RB_SELECTED_ICON),
                it.str(NOTIF_RB_SELECTED_TEXT_COLOR), it.optInt(NOTIF_RB_TYPE, SMTRatingNotificationTypes.NOTIF_RB_TYPE_ICON.type))
        },
        ui.optJSONObject(NOTIF_LAYOUT_UI_KEY)?.let { parseLayoutUi(it) },
        ui.optJSONObject(NOTIF_NUMBER_OF_LINES)?.let {
            // The same default serves a missing key here as a missing object in
            // setSmallProductLayout.
            SMTLineNumbers(it.optInt(NOTIF_NUMBER_OF_LINES_FOR_BODY, NOTIF_NUMBER_OF_LINES_FOR_BODY_DEFAULT))
        },
        ui.optJSONObject(NOTIF_CUSTOM_COLLAPSED_VIEW_DATA)?.let {
            // A missing transition effect becomes -1, while the layout type and rate default to 0.
            SMTCustomCollapsedViewData(it.str(NOTIF_CUSTOM_COLLAPSED_VIEW_IMAGE), null, it.optInt(NOTIF_LAYOUT_TYPE),
                it.optInt(NOTIF_CUSTOM_COLLAPSED_VIEW__TRANSITION_EFFECT, -1), it.optInt(NOTIF_CUSTOM_COLLAPSED_VIEW__TRANSITION_RATE))
        }
    )

    private fun parseLayoutUi(lui: JSONObject) = SMTLayoutUI(
        lui.str(NOTIF_OVERLAY_COLOR_KEY),
        strings(lui.optJSONArray(NOTIF_OVERLAY_GRADIENT_KEY)),
        lui.optJSONObject(NOTIF_IMAGE_PROPERTIES_KEY)?.let { SMTImageData(it.optInt(NOTIF_IMAGE_POSITION_KEY, 1)) },
        lui.optJSONArray(NOTIF_CUSTOM_BUTTON_DATA_KEY)?.let { buttons ->
            list(buttons) {
                SMTCustomButtonData(it.str(NOTIF_CUSTOM_BUTTON_POSITIONS_KEY), it.str(NOTIF_CUSTOM_BUTTON_BG_COLOR_KEY),
                    it.str(NOTIF_CUSTOM_BUTTON_TEXT_COLOR_KEY))
            }
        },
        lui.optInt(NOTIF_AUTO_CAROUSEL_SPEED),
        lui.optJSONArray(NOTIF_CAROUSEL_OVERLAY)?.let { overlays ->
            list(overlays) {
                SMTCarouselOverlayData(it.str(NOTIF_OVERLAY_COLOR_KEY), strings(it.optJSONArray(NOTIF_OVERLAY_GRADIENT_KEY)),
                    it.str(NOTIF_CUSTOM_BUTTON_POSITIONS_KEY))
            }
        },
        lui.optInt(NOTIF_LAYOUT_TYPE, SMTMultipleImagesNotificationTypes.SMT_ICON_TYPE.type),
        lui.optInt(NOTIF_MULTIPLE_IMAGES_POSITION, 2)
    )

    /* absent or JSON null -> null, so that "not sent" stays apart from "sent empty" */
    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)

    /**
     * Entries are read with optString, so numbers become their text. A null array stays null
     * instead of becoming an empty list.
     */
    private fun strings(array: JSONArray?): ArrayList<String>? =
        array?.let { ArrayList((0 until it.length()).map { i -> it.optString(i) }) }

    /**
     * Non-object entries are skipped, so [{...}, 3, {...}] yields two items.
     */
    private fun <T> list(array: JSONArray, item: (JSONObject) -> T): ArrayList<T> =
        ArrayList((0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(item) })
}
