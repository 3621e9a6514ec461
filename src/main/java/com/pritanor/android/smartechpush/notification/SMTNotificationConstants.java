/*
 * Declares the string keys and integer codes the notification code reads and writes: payload field
 * names, layout and styling tokens, attribution parameters, intent and parcel keys, channel
 * defaults and click-event codes. No member holds logic or mutable state, and every value is a
 * static final constant. Several keys share one string value, for example "bgc" for the solid
 * background, the timer background and the custom button background. Several click codes also
 * share one integer. So a key or code identifies something only within the payload object or
 * handler group it belongs to.
 */
package com.pritanor.android.smartechpush.notification;

/**
 * The SMTNotificationConstants class groups all the constants needed for unzipped notification payload and custom layouts repeatedly used in different class
 */

public final class SMTNotificationConstants {

    /**
     * Built once when the class is initialised. Every other field is static, so this object
     * carries no data, and the private constructor keeps it the only instance the class creates.
     */
    public static final SMTNotificationConstants INSTANCE = new SMTNotificationConstants();

    public static final String NOTIF_FALLBACK_LAYOUT_ID = "flid";
    /**
     * Matched as exact, case-sensitive text, so the spelling must stay exactly as written for
     * anything that pairs on it.
     */
    public static final String NOTIF_ACTION = "smatechAction";
    public static final String NOTIF_STICKEY_ENABLED_KEY = "spn";
    public static final String NOTIF_STICKY_ENABLED = "stickyEnabled";
    public static final String NOTIF_ACTIONS = "smartechNotificationListener";
    public static final String NOTIF_CHANNEL_ID = "smtNotificationChannelId";
    public static final String NOTIF_CHANNEL_NAME = "smtNotificationChannelName";
    public static final String NOTIF_CHANNEL_DESCRIPTION = "smtNotificationChannelDescription";
    public static final String NOTIF_SOURCE_KEY = "smtSrc";
    public static final String NOTIF_SOURCE_VALUE = "Smartech";
    public static final String NOTIF_SOURCE_TYPE = "sourceType";
    public static final String NOTIF_REPLY_KEY = "pnReply";
    public static final String NOTIF_REPLY_ACTION = "smartechReplyAction";
    public static final String NOTIF_KEY_TEXT_REPLY = "smt_reply_text";
    /**
     * The three source labels are compared by their full text; "Push Amp" includes a space, so
     * trimming or collapsing whitespace would stop it matching.
     */
    public static final String NOTIF_SOURCE_STR_FCM = "FCM";
    public static final String NOTIF_SOURCE_STR_PUSHAMP = "Push Amp";
    public static final String NOTIF_SOURCE_STR_XIAOMI = "Xiaomi";
    public static final String NOTIF_ID = "id";
    public static final String NOTIF_TYPE_KEY = "type";
    public static final String NOTIF_MESSAGE_KEY = "message";
    public static final String NOTIF_TITLE_KEY = "title";
    public static final String NOTIF_SUBTITLE_KEY = "subtitle";
    public static final String NOTIF_MESSAGE_HTML_KEY = "htBody";
    public static final String NOTIF_SUB_TITLE_HTML_KEY = "htSTitle";
    public static final String NOTIF_TITLE_HTML_KEY = "htTitle";

    public static final String NOTIF_DEEPLINK_KEY = "deeplink";
    public static final String NOTIF_DATA_KEY = "data";
    public static final String NOTIF_COLLAPSE_KEY = "collapseKey";
    public static final String NOTIF_IMAGE_URL_KEY = "image";
    public static final String NOTIF_SOUND_KEY = "sound";
    public static final String NOTIF_STATUS_KEY = "status";
    public static final String NOTIF_TTL_KEY = "ttl";
    public static final String NOTIF_SMT_PAYLOAD_KEY = "smtPayload";
    public static final String NOTIF_BG_SOLID_COLOR_KEY = "bgc";
    public static final String NOTIF_BG_GRADIENT_COLOR_KEY = "bggc";
    public static final String NOTIF_OVERLAY_GRADIENT_KEY = "olgc";
    public static final String NOTIF_OVERLAY_COLOR_KEY = "olc";

    public static final String NOTIF_SMT_ATTRIBUTE_PAYLOAD_KEY = "attrParams";
    public static final String NOTIF_SMT_UI_KEY = "smtUi";
    public static final String NOTIF_LAYOUT_ID = "lid";
    public static final String NOTIF_CAROUSEL_KEY = "carousel";
    public static final String NOTIF_MEDIA_URL_KEY = "mediaUrl";
    public static final String NOTIF_PN_META_KEY = "pnMeta";

    public static final String NOTIF_SCHEDULED_DATE_KEY = "schDt";
    public static final String NOTIF_PUBLISHED_DATE_KEY = "publishedDate";
    /**
     * One-letter status values compared by exact, case-sensitive equality; "s", "r" and "c" are
     * distinct, so each status can be told apart by equality alone.
     */
    public static final String NOTIF_IS_SCHEDULED = "s";
    public static final String NOTIF_IS_RENDERED = "r";
    public static final String NOTIF_IS_CANCELLED = "c";

    public static final String NOTIF_BODY_KEY = "body";

    /**
     * Same string as NOTIF_CAROUSEL_IMG_LOCAL_PATH_KEY, so a top-level media path and a carousel
     * item's path use one key name and differ only by the object they sit in.
     */
    public static final String NOTIF_MEDIA_LOCAL_PATH_KEY = "mediaLocalPath";
    public static final String NOTIF_SOUND_FILE_KEY = "soundFile";
    public static final String NOTIF_IS_SCHEDULED_PN = "is_schedule_pn";
    public static final String NOTIF_IS_SNOOZED_PN = "is_snoozed_pn";
    public static final String NOTIF_CHANNEL_ID_KEY = "aChannelId";
    /**
     * The attribution keys come in two spellings, a double-underscore "__stm_"/"__sta" form and a
     * short "at" form, plus the standard utm_ names below; each is a distinct string.
     */
    public static final String NOTIF_ATTRIBUTION_ID = "__stm_id";
    public static final String NOTIF_ATTRIBUTION_SOURCE = "__stm_source";
    public static final String NOTIF_ATTRIBUTION_MEDIUM = "__stm_medium";
    public static final String NOTIF_ATTRIBUTION_IDENTITY = "__stm_identity";
    public static final String NOTIF_ATTRIBUTION_STA = "__sta";
    public static final String NOTIF_ATTRIBUTION_CM = "atcm";
    public static final String NOTIF_ATTRIBUTION_CI = "atci";
    public static final String NOTIF_ATTRIBUTION_CS = "atcs";
    public static final String NOTIF_ATTRIBUTION_CA = "atca";

    public static final String NOTIF_ATTRIBUTION_UTM_SOURCE = "utm_source";
    public static final String NOTIF_ATTRIBUTION_UTM_MEDIUM = "utm_medium";
    public static final String NOTIF_ATTRIBUTION_UTM_CAMPAIGN = "utm_campaign";
    public static final String NOTIF_ATTRIBUTION_OTHER = "other";

    public static final String CAROUSEL_SET_UP_KEY = "com.pritanor.android.CAROUSEL_SET_UP_KEY";

    public static final String NOTIF_TR_ID_KEY = "trid";
    public static final String NOTIF_END_TIMER = "notif_end_time";
    public static final String NOTIF_TIMER_ABORT_DELETE_INTENT = "notif_timer_abort_delete_intent";

    public static final String NOTIF_CAROUSEL_IMG_TITLE_KEY = "imgTitle";
    public static final String NOTIF_CAROUSEL_IMG_MSG_KEY = "imgMsg";
    public static final String NOTIF_CAROUSEL_IMG_URL_KEY = "imgUrl";
    public static final String NOTIF_CAROUSEL_IMG_DEEPLINK_KEY = "imgDeeplink";
    public static final String NOTIF_CAROUSEL_IMG_LOCAL_PATH_KEY = "mediaLocalPath";

    public static final String NOTIF_ACTION_ID = "actionId";
    public static final String NOTIF_ACTION_NAME_KEY = "actionName";
    public static final String NOTIF_ACTION_DEEPLINK_KEY = "actionDeeplink";
    /**
     * Same string "aTyp" as NOTIF_REPLY_ACTION_BUTTON_A_TYPE, so an action's type and a reply
     * button's type are read with one key from their own objects.
     */
    public static final String NOTIF_ACTION_TYPE_KEY = "aTyp";
    public static final String NOTIF_ACTION_OPEN_APP_KEY = "oapp";
    public static final String NOTIF_ACTION_REPLY_RESPONSE_KEY = "resp";
    public static final String NOTIF_ACTION_COPY_TEXT_KEY = "ctxt";
    public static final String NOTIF_ACTION_SNOOZE_INTERVAL_KEY = "intl";
    public static final String NOTIF_ACTION_BUTTON_KEY = "actionButton";
    public static final String NOTIF_ACTION_CONFIG_KEY = "config";

    //Call To Action
    public static final String NOTIF_REPLY_ACTION_BUTTON = "rbtn";
    public static final String NOTIF_REPLY_ACTION_BUTTON_PLACEHOLDER = "pht";
    /**
     * "ft" is also NOTIF_TIMER_FEEDBACK_TEXT_KEY, so reply-button and timer feedback text share
     * one key name.
     */
    public static final String NOTIF_REPLY_ACTION_BUTTON_FEEDBACK_TEXT = "ft";
    public static final String NOTIF_REPLY_ACTION_BUTTON_A_TYPE = "aTyp";
    public static final String NOTIF_REPLY_ACTION_BUTTON_NAME = "name";

    public static final String NOTIFICATION_PARCEL = "notificationParcel";
    public static final String NOTIFICATION_ACTION_BUTTON_PARCEL = "notificationActionButtonParcel";

    public static final String NOTIF_LAYOUT_TYPE = "lt";
    public static final String NOTIF_NUMBER_OF_LINES = "nl";

    //Custom Image Properties
    public static final String NOTIF_IMAGE_PROPERTIES_KEY = "img";
    public static final String NOTIF_IMAGE_POSITION_KEY = "p";

    //Rating and timer properties
    public static final String NOTIF_SMT_RATING = "rating";
    public static final String NOTIF_SMT_RATING_DATA = "smtRatingData";
    public static final String NOTIF_SMT_RATING_INDEX = "ratingIndex";
    public static final String NOTIF_TIMER_KEY = "tim";
    public static final String NOTIF_TIMER_END_TIME_KEY = "et";
    /**
     * "tc" is shared with NOTIF_CUSTOM_BUTTON_TEXT_COLOR_KEY, so timer and button text colours are
     * told apart only by the object they are read from.
     */
    public static final String NOTIF_TIMER_TEXT_COLOR_KEY = "tc";
    public static final String NOTIF_TIMER_BG_COLOR_KEY = "bgc";
    public static final String NOTIF_TIMER_FEEDBACK_TEXT_KEY = "ft";
    /**
     * "ty" is also the value of NOTIF_RB_TYPE. Both the timer and rating enums in this package use
     * codes 1 and 2, so a type number alone does not say which kind of element it belongs to.
     */
    public static final String NOTIF_TIMER_TYPE_KEY = "ty";
    public static final String NOTIF_LAYOUT_UI_KEY = "lui";
    public static final String NOTIF_NUMBER_OF_LINES_FOR_BODY = "b";
    public static final String NOTIF_PROGRESS_BAR_TIMER_TEXT_KEY = "tt";
    /**
     * Same string "btn" as NOTIF_RB_BTN, so custom button data and rating-bar button data share
     * one key name.
     */
    public static final String NOTIF_CUSTOM_BUTTON_DATA_KEY = "btn";
    public static final String NOTIF_CUSTOM_BUTTON_POSITIONS_KEY = "i";
    public static final String NOTIF_CUSTOM_BUTTON_BG_COLOR_KEY = "bgc";
    public static final String NOTIF_CUSTOM_BUTTON_TEXT_COLOR_KEY = "tc";
    public static final String NOTIF_CUSTOM_BUTTON_RADIUS_KEY = "br";



    //Auto-carousel
    public static final String NOTIF_AUTO_CAROUSEL_SPEED = "spd";

    //Rating Bar - Notif
    public static final String GIF_ITEM_CLICKED_KEY = "gifItemClickedKey";
    public static final String CAROUSEL_ITEM_CLICKED_KEY = "carouselItemClicked";

    public static final String NOTIF_RATING_BAR_KEY = "rat";
    /**
     * Matches text made only of one or more characters from the Unicode "Symbol, other" or
     * "Symbol, modifier" categories. For example, "★★★" matches, "3 ★" fails on the digit and the
     * space, and the empty string fails because of the +.
     */
    public static final String NOTIF_RATING_EMOJI_REGEX = "^(?:[\\p{So}\\p{Sk}])+$";

    public static final String NOTIF_RB_BTN = "btn";
    public static final String NOTIF_RB_CONFIRM_BUTTON = "cbt";
    public static final String NOTIF_RB_DEEPLINK = "dl";
    public static final String NOTIF_RB_UNSELECTED_ICON = "ui";
    public static final String NOTIF_RB_UNSELECTED_TEXT_COLOR = "utc";
    public static final String NOTIF_RB_SCALE = "sc";
    public static final String NOTIF_RB_SELECTED_ICON = "si";
    public static final String NOTIF_RB_SELECTED_TEXT_COLOR = "stc";
    public static final String NOTIF_RB_SELECTED_SCALE = "rb_selected_sc";
    public static final String NOTIF_RB_TYPE = "ty";
    public static final String NOTIF_RB_BTN_TEXT = "t";
    public static final String NOTIF_RB_CLICK = "rb_click";
    public static final String SMT_RV_SET_BG_COLOR = "setBackgroundColor";
    /**
     * These hold view method names as plain text. Anything that calls a method through its name
     * string needs this exact spelling and case, so a typo shows up only when that call runs.
     */
    public static final String SMT_RV_SET_FLIPPER_INTERVAL = "setFlipInterval";

    /**
     * Codes 1 to 11 are all distinct, with NOTIF_STICKY_ACTION_CLOSE and CAROUSEL_END_TIMER placed
     * in the same sequence, so one switch over this group can branch on every case without
     * overlap.
     */
    public static final int CAROUSEL_LEFT_ARROW_CLICKED = 1;
    public static final int CAROUSEL_RIGHT_ARROW_CLICKED = 2;
    public static final int CAROUSEL_LEFT_ITEM_CLICKED = 3;
    public static final int CAROUSEL_RIGHT_ITEM_CLICKED = 4;
    public static final int CAROUSEL_OTHER_REGION_CLICKED = 5;
    public static final int CAROUSEL_RATING_BAR_CLICKED = 6;
    public static final int CAROUSEL_RATING_SUBMIT = 7;
    public static final int NOTIF_STICKY_ACTION_CLOSE = 8;
    public static final int CAROUSEL_END_TIMER = 9;
    public static final int MULTIPLE_IMAGES_ICON_CLICKED = 10;
    public static final int AUTO_CAROUSEL_IMAGES_ICON_CLICKED = 11;

    /**
     * These reuse 6 and 7, the values of CAROUSEL_RATING_BAR_CLICKED and CAROUSEL_RATING_SUBMIT. A
     * GIF click and a carousel rating event therefore stay apart only if they are handled
     * separately.
     */
    public static final int GIF_OTHER_REGION_CLICKED = 6;
    public static final int GIF_PLAY_BUTTON_CLICKED = 7;

    public static final String IMAGE_NOTIF_CLICKED = "image_clicked";
    public static final String IMAGE_NOTIF_OTHER_REGION_CLICKED_KEY = "image_other_region_clicked";
    public static final String SIMPLE_NOTIF_OTHER_REGION_CLICKED_KEY = "simple_other_region_clicked";
    public static final String AUDIO_NOTIF_OTHER_REGION_CLICKED = "audio_other_region_clicked";
    public static final String AUDIO_NOTIF_CLICKED_KEY = "audio_clicked_key";
    public static final String NOTIF_CLOSE_ICON_CLICKED_KEY = "close_icon_clicked";

    /**
     * Rating-bar click codes 1 and 2 equal CAROUSEL_LEFT_ARROW_CLICKED and
     * CAROUSEL_RIGHT_ARROW_CLICKED, so they must be read in their own context.
     */
    public static final int NOTIF_RB_CLICK_SCALE = 1;
    public static final int NOTIF_RB_CLICK_CONFIRM = 2;

    public static final String NOTIF_SCHEDULE_TYPE = "notif_schedule_type";

    //Carousel notification
    public static final String NOTIF_CAROUSEL_CUSTOM_COLLAPSED_VIEW_IMAGE = "csImg";
    public static final String NOTIF_MULTIPLE_IMAGES_POSITION = "pos";
    public static final String NOTIF_CAROUSEL_OVERLAY = "colc";

    //PushAmp Custom Collapsed View
    public static final String NOTIF_CUSTOM_COLLAPSED_VIEW_DATA = "cs";
    public static final String NOTIF_CUSTOM_COLLAPSED_VIEW_IMAGE = "img";
    public static final String NOTIF_CUSTOM_COLLAPSED_VIEW__TRANSITION_RATE = "tr";
    public static final String NOTIF_CUSTOM_COLLAPSED_VIEW__TRANSITION_EFFECT = "te";

    public static final String NOTIF_DEFAULT_CHANNEL_DESCRIPTION = "Delivers general app notifications";
    public static final String NOTIF_DEFAULT_CHANNEL_ID = "smtDefault";
    public static final String NOTIF_DEFAULT_CHANNEL_NAME = "NC Notifications";
    /**
     * In Java date-pattern syntax this gives a 12-hour clock with two-digit hour and minute and an
     * AM/PM marker, so 14:05 formats as "02:05 PM" in an English locale.
     */
    public static final String NOTIF_HEADER_DATE_TIME_FORMAT = "hh:mm a";
    /**
     * A standard charset name that every Java platform must support, so a lookup by this name does
     * not fail.
     */
    public static final String NOTIF_UTF_ENCODING = "UTF-8";

    /**
     * Its value 1 equals CAROUSEL_LEFT_ARROW_CLICKED and NOTIF_RB_CLICK_SCALE, so it cannot be
     * told apart from them by number alone.
     */
    public static final int NOTIF_TIMER_ABORT_DELETE_INTENT_CONFIRM = 1;
    public static final String NOTIF_ACTION_DISMISS = "com.pritanor.android.notif_action_delete";
    public static final String NOTIF_CUSTOM_PAYLOAD_KEY = "smtCustomPayload";

    public static final String NOTIF_DOWNLOAD_STATUS = "mDownloadStatus";
    /**
     * An int default of 2. NOTIF_NUMBER_OF_LINES and NOTIF_NUMBER_OF_LINES_FOR_BODY are string
     * keys and only name where a line count is stored.
     */
    public static final int NOTIF_NUMBER_OF_LINES_FOR_BODY_DEFAULT = 2;

    private SMTNotificationConstants() {

    }


    /**
     * The GradientAngles class groups all CSS gradient-angle values used for notification gradient background.
     */
    public static final class GradientAngles {

        public static final GradientAngles INSTANCE = new GradientAngles();

        /**
         * Angles are stored as text in steps of 45 from 0 to 315, eight values covering a full
         * turn. As strings they compare by exact text, so "90" equals GRADIENT_ANGLE_90 but "090"
         * and "90.0" do not.
         */
        public static final String GRADIENT_ANGLE_0 = "0";
        public static final String GRADIENT_ANGLE_45 = "45";
        public static final String GRADIENT_ANGLE_90 = "90";
        public static final String GRADIENT_ANGLE_135 = "135";
        public static final String GRADIENT_ANGLE_180 = "180";
        public static final String GRADIENT_ANGLE_225 = "225";
        public static final String GRADIENT_ANGLE_270 = "270";
        public static final String GRADIENT_ANGLE_315 = "315";

        private GradientAngles() {

        }
    }
}
