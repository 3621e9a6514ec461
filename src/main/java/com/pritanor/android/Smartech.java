/*
 * Holds the application context as a process-wide singleton and runs the SDK start-up.
 * initializeSdk loads the config, stores the app id and log level, makes sure a GUID exists,
 * registers the lifecycle listener and sends the settings GET with itself as listener. A
 * successful answer stores every setting, sets isAppInitialized, starts the personalisation and
 * test-device work and replays the custom events trackEvent queued meanwhile. The public static
 * flags are shared with other parts; the list-and-segment answer sets its own flags and replays
 * queued events once the foreground and user-attribute flags are also set.
 */
package com.pritanor.android;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.pritanor.android.contentpz.ContentPzManager;
import com.pritanor.android.contentpz.ContentPzManager2;
import com.pritanor.android.contentpz.SMTWidgetListener;
import com.pritanor.android.event.SMTEventCommonDataDump;
import com.pritanor.android.event.SMTEventId;
import com.pritanor.android.eventrecorder.EventRecorder;
import com.pritanor.android.identity.AppInfoProvider;
import com.pritanor.android.identity.DeviceInfoManager;
import com.pritanor.android.identity.IdentityProvider;
import com.pritanor.android.inapp.UserAttributeManager;
import com.pritanor.android.logger.SMTLogger;
import com.pritanor.android.network.SMTEnumHttpMethodType;
import com.pritanor.android.network.SMTNetworkManager;
import com.pritanor.android.network.SMTRequestQueue;
import com.pritanor.android.network.SMTResponseListener;
import com.pritanor.android.network.models.SMTRequest;
import com.pritanor.android.network.models.SMTResponse;
import com.pritanor.android.preference.SMTGUIDPreferenceHelper;
import com.pritanor.android.preference.SMTPreferenceHelper;
import com.pritanor.android.settings.SmartechConfigHolder;
import com.pritanor.android.testdevice.TestDeviceHandler;
import com.pritanor.android.utility.SMTCommonUtility;
import com.pritanor.android.utility.config.SmartechConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * The SDK's entry point: start-up (settings from the backend), identity, events and the start-up flags the other parts
 * wait on. Java callers reach it through {@code Smartech.Companion}, Kotlin callers through the static members.
 */
public final class Smartech implements SMTResponseListener {
    public static final Companion Companion = new Companion();
    private static final String TAG = Smartech.class.getSimpleName();
    private static volatile Smartech instance;

    /**
     * Becomes true only in onResponseSuccess, after the settings are stored. While it is false,
     * trackEvent queues events and each activity start calls initializeSdk again.
     */
    public static volatile boolean isAppInitialized;
    public static volatile boolean isFirstForegroundFinished;
    /**
     * Each write is a separate volatile store, so other threads see it at once. They may, however,
     * see one flag of a pair (in progress, finished) change before the other.
     */
    public static volatile boolean isListAndSegmentApiFinished;
    public static volatile boolean isListAndSegmentApiInProgress;
    public static volatile boolean isListAndSegmentAPISuccess;
    public static volatile boolean isUserAttributesApiFinished;
    public static volatile boolean isUserAttributesApiInProgress;
    public static volatile boolean isUserAttributesAPISuccess;

    private final Context context;
    /**
     * Each entry is {eventName, payload}, kept in tracking order; the list itself is the lock for
     * every read and write of it.
     */
    private final List<Object[]> pendingEvents = new ArrayList<>();
    /**
     * Start-up guard, read and written only under this object's lock. A failed INIT_SDK answer
     * resets it so a later initializeSdk can run.
     */
    private boolean initializeCalled;
    private SMTWidgetListener widgetListener;

    private Smartech(Context context) {
        this.context = context;
    }

    /**
     * Only the first call uses its argument, whose referent must still be there then. It keeps the
     * application context, so no activity is held; later calls get the same object whatever they
     * pass.
     */
    public static Smartech getInstance(WeakReference<Context> contextRef) {
        if (instance == null) {
            synchronized (Smartech.class) {
                if (instance == null) instance = new Smartech(contextRef.get().getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * Looked up on each call rather than cached in a field.
     */
    private SMTPreferenceHelper preferences() {
        return SMTPreferenceHelper.Companion.getAppPreferenceInstance(context, null);
    }

    /** Starts the SDK once: app id, GUID, lifecycle callback, then the settings from the backend. */
    public void initializeSdk(Application application) {
        // Check and set happen in one lock, so of two concurrent callers only the first goes on.
        synchronized (this) {
            if (initializeCalled) return;
            initializeCalled = true;
        }
        try {
            SmartechConfigHolder holder = SmartechConfigHolder.instance;
            // Reads the manifest metadata only when no app id is held yet, so a config that
            // already has one keeps its values.
            if (holder.getSmartechAppId() == null) holder.setConfig(SmartechConfig.Companion.fromMetaData(application));
            String appId = IdentityProvider.Companion.create(new WeakReference<>(context)).getAppId();
            // A missing app id is stored as an empty string.
            preferences().setString("app_id", appId == null ? "" : appId);
            // Applies the level setDebugLevel stored, or Log.ASSERT (7) when none was stored.
            SMTLogger.INSTANCE.setLevel(preferences().getInt("smt_debug_level", Log.ASSERT));
            // Called for its side effect: on the first run it creates and stores the GUID. The
            // returned value is not used here.
            getDeviceUniqueId();
            // Unregistering first keeps a single registration of the same singleton when
            // initializeSdk runs again after a failed start-up. Without it, each lifecycle
            // callback would fire once per registration.
            application.unregisterActivityLifecycleCallbacks(SMTActivityLifecycleCallback.getInstance());
            application.registerActivityLifecycleCallbacks(SMTActivityLifecycleCallback.getInstance());
            // The answer comes back through SMTNetworkManager, on the main thread, to
            // onResponseSuccess or onResponseFailure below.
            SMTRequest request = new SMTRequest.Builder()
                    .setHttpMethod(SMTEnumHttpMethodType.GET)
                    .setBaseUrl(holder.getCustomInitUrl())
                    .setEndPoint("v1/sdk/settings?" + new SMTEventCommonDataDump(context).getURLParameters())
                    .setApiId(SMTRequest.SMTApiTypeID.INIT_SDK)
                    .setResponseListener(this)
                    .build();
            SMTNetworkManager.Companion.getInstance(SMTRequestQueue.Companion.getInstance()).processRequest(request);
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }
    }

    @Override
    public void onResponseSuccess(SMTResponse response) {
        // This object is the listener only for the settings request, so any other API id is
        // ignored.
        if (response.getSmtApiTypeID() != SMTRequest.SMTApiTypeID.INIT_SDK) return;
        try {
            // Order matters here. Settings reach preferences before onSettingsStored starts the
            // requests that read them (callListAndSegmentAPI takes its base URL from
            // SMT_BASE_URL_INAPP_LIST_SEG). isAppInitialized is set before processPendingEvents,
            // so the replayed trackEvent calls record instead of queueing again.
            JSONObject settings = new JSONObject(response.getResponse());
            storeSettings(settings);
            isAppInitialized = true;
            SMTLogger.INSTANCE.i(TAG, "SDK initialised for app " + getAppID() + ", guid " + getDeviceUniqueId());
            onSettingsStored(settings);
            processPendingEvents();
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }
    }

    @Override
    public void onResponseFailure(SMTResponse response) {
        SMTLogger.INSTANCE.e(TAG, "Request " + response.getSmtApiTypeID() + " failed (" + response.getHttpCode() + "): "
                + response.getMessage());
        // a failed start-up runs again when an activity next starts (SMTActivityLifecycleCallback)
        if (response.getSmtApiTypeID() == SMTRequest.SMTApiTypeID.INIT_SDK) {
            synchronized (this) {
                initializeCalled = false;
            }
        }
    }

    /** Each setting under its own preference key, by its JSON type; lists are kept as JSON text. */
    private void storeSettings(JSONObject settings) {
        // Integer is tested before Number so small whole numbers stay ints. For example,
        // {"a":true,"b":5,"c":2.5,"d":[1]} stores a as boolean true, b as int 5, c as long 2
        // (longValue drops the fraction) and d as the string "[1]". Whole numbers beyond int range
        // go to setLong, and values of other types, such as JSONObject.NULL, are skipped.
        SMTPreferenceHelper preferences = preferences();
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = settings.opt(key);
            if (value instanceof Boolean) {
                preferences.setBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                preferences.setInt(key, (Integer) value);
            } else if (value instanceof Number) {
                preferences.setLong(key, ((Number) value).longValue());
            } else if (value instanceof JSONArray || value instanceof JSONObject) {
                preferences.setString(key, value.toString());
            } else if (value instanceof String) {
                preferences.setString(key, (String) value);
            }
        }
    }

    /** What waits on the stored settings starts here. */
    private void onSettingsStored(JSONObject settings) {
        // content personalisation: the user's attributes, the content rules, the user's lists and segments
        WeakReference<Context> contextRef = new WeakReference<>(context);
        // Started one after another once storeSettings is done. callListAndSegmentAPI only queues
        // its request; its answer later replays pending events and retries a widget fetch.
        UserAttributeManager.Companion.getInstance(contextRef).fetchUserAttributes();
        ContentPzManager.Companion.getInstance(contextRef).requestContent();
        callListAndSegmentAPI();
        // test device: this device's test in-app rules
        new TestDeviceHandler(contextRef).processTestDeviceData(settings.optJSONArray("testInAppRules"));
    }

    /** An install event on the first run, an update event when the version code grew. */
    public void trackAppInstallUpdateBySmartech() {
        try {
            AppInfoProvider appInfo = DeviceInfoManager.Companion.getInstance(new WeakReference<>(context)).getAppInfo();
            String current = appInfo.getAppVersionCode();
            String stored = preferences().getString("smt_app_version_code");
            HashMap<String, Object> payload = new HashMap<>();
            payload.put("appVersion", appInfo.getAppVersionName());
            payload.put("appVersionCode", current);
            // No stored code gives an install event. A stored "41" with a current "42" gives an
            // update, while equal codes or a lower current code give nothing. A code that is not a
            // whole number throws and is logged, and the store below is skipped, so the comparison
            // runs again next time.
            if (stored.isEmpty()) {
                recordSystemEvent(SMTEventId.EVENT_FIRST_APP_LAUNCH, payload);
            } else if (Long.parseLong(current) > Long.parseLong(stored)) {
                recordSystemEvent(SMTEventId.EVENT_APP_UPDATE, payload);
            }
            // Stored after every comparison that did not throw, so a given version raises at most
            // one event.
            preferences().setString("smt_app_version_code", current);
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }
    }

    private void recordSystemEvent(int eventId, HashMap<String, Object> payload) {
        // The event name is looked up from the id, and system events carry the source "system".
        EventRecorder.Companion.getInstance(context).recordEvent(eventId, SMTEventId.INSTANCE.getEventName(eventId), payload, "system");
    }

    /** The SDK's log level (Android priorities: 2 logs everything, 7 nothing below assert). */
    public void setDebugLevel(int level) {
        // Stored so the next initializeSdk applies it again; the logger takes it at once as well.
        preferences().setInt("smt_debug_level", level);
        SMTLogger.INSTANCE.setLevel(level);
    }

    /** The device's GUID, created on first use. */
    public String getDeviceUniqueId() {
        // Kept in its own preference helper, apart from the app preferences. An empty value means
        // no GUID yet; once written, the same GUID comes back on every later call.
        SMTGUIDPreferenceHelper guidPreferences = SMTGUIDPreferenceHelper.Companion.getAppPreferenceInstance(context, null);
        String guid = guidPreferences.getString("smt_guid", "");
        if (guid.isEmpty()) {
            guid = UUID.randomUUID().toString();
            guidPreferences.setString("smt_guid", guid);
        }
        return guid;
    }

    public String getUserIdentity() {
        return preferences().getString("smt_user_identity");
    }

    public String getAppID() {
        return preferences().getString("app_id");
    }

    /** A custom event; held until the SDK is initialised. */
    public void trackEvent(String eventName, HashMap<String, Object> payload) {
        // The check and the add share the lock that processPendingEvents holds while it copies and
        // clears. So an event is either queued before that copy or recorded directly, and
        // recording runs outside the lock.
        synchronized (pendingEvents) {
            if (!isAppInitialized) {
                pendingEvents.add(new Object[]{eventName, payload});
                return;
            }
        }
        EventRecorder.Companion.getInstance(context).recordEvent(SMTEventId.EVENT_CUSTOM, eventName, payload, "custom");
    }

    /** Records the events tracked before the SDK was ready. */
    public void processPendingEvents() {
        List<Object[]> events;
        synchronized (pendingEvents) {
            // Copy and clear happen under the lock, and the replay runs outside it. The replay
            // goes through trackEvent, so if this runs before isAppInitialized is true
            // (onListAndSegmentApiDone can call it), each event is queued again in the same order.
            events = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
        }
        for (Object[] event : events) {
            // The cast holds because trackEvent only ever queues a HashMap payload in slot 1.
            @SuppressWarnings("unchecked")
            HashMap<String, Object> payload = (HashMap<String, Object>) event[1];
            trackEvent((String) event[0], payload);
        }
    }

    /** Merges the profile into the user's attributes kept encrypted on the device. */
    public void updateUserProfile(HashMap<String, Object> profile) {
        try {
            // Failures are only logged, and the caller is not told.
            UserAttributeManager.Companion.getInstance(new WeakReference<>(context)).updateUserAttributes(profile);
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }
    }

    /** Fetches the user's list and segment ids (kept as smt_list_segment_data), then retries a pending widget fetch. */
    public void callListAndSegmentAPI() {
        try {
            SMTPreferenceHelper preferences = preferences();
            // Set before the request. onListAndSegmentApiDone clears it after a success, a failure
            // or an exception while building the request.
            setListAndSegmentApiInProgress(true);
            // Sent as a JSON array holding this one object of GUID, user identity and client id.
            JSONObject body = new JSONObject().put("guid", getDeviceUniqueId()).put("identity", getUserIdentity())
                    .put("cid", SMTCommonUtility.INSTANCE.getClientId$smartech_prodRelease(context));
            SMTRequest request = new SMTRequest.Builder()
                    .setHttpMethod(SMTEnumHttpMethodType.POST)
                    .setBaseUrl(preferences.getString("SMT_BASE_URL_INAPP_LIST_SEG"))
                    .setEndPoint("v1/list_segment")
                    .setParams(new JSONArray().put(body))
                    .setApiId(SMTRequest.SMTApiTypeID.LIST_SEGMENT)
                    .setResponseListener(new SMTResponseListener() {
                        @Override
                        public void onResponseSuccess(SMTResponse response) {
                            // The raw body is kept as it came, together with the fetch time in
                            // milliseconds.
                            preferences.setString("smt_list_segment_data", response.getResponse());
                            preferences.setLong("smt_list_segment_api_timestamp", System.currentTimeMillis());
                            setListAndSegmentAPISuccess(true);
                            onListAndSegmentApiDone();
                        }

                        @Override
                        public void onResponseFailure(SMTResponse response) {
                            // A failure leaves isListAndSegmentAPISuccess as it was, so a success
                            // from an earlier call still reads as true.
                            onListAndSegmentApiDone();
                        }
                    })
                    .build();
            SMTNetworkManager.Companion.getInstance(SMTRequestQueue.Companion.getInstance()).processRequest(request);
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
            // Runs the completion path on a local failure too, so the in-progress flag does not
            // stay set and the widget retry still happens.
            onListAndSegmentApiDone();
        }
    }

    private void onListAndSegmentApiDone() {
        setListAndSegmentApiInProgress(false);
        setListAndSegmentApiFinished(true);
        // Pending events replay only when the first foreground, the user attributes and this call
        // are all done. Otherwise they wait for another call of processPendingEvents, such as the
        // one after the settings answer.
        if (isFirstForegroundFinished && isUserAttributesApiFinished) processPendingEvents();
        // The widget retry runs whether or not the list-and-segment call succeeded.
        ContentPzManager2.Companion.getInstance(new WeakReference<>(context)).retryPendingFetch();
    }

    /**
     * Held strongly; it is null until the app sets one.
     */
    public SMTWidgetListener getWidgetListener() {
        return widgetListener;
    }

    public void setWidgetListener(SMTWidgetListener widgetListener) {
        this.widgetListener = widgetListener;
    }

    /**
     * Static accessors over the public volatile flags above. The user-attribute in-progress and
     * success flags have setters only here and are read through their fields.
     */
    public static boolean isFirstForegroundFinished() {
        return isFirstForegroundFinished;
    }

    public static void setFirstForegroundFinished(boolean value) {
        isFirstForegroundFinished = value;
    }

    public static boolean isListAndSegmentApiFinished() {
        return isListAndSegmentApiFinished;
    }

    public static void setListAndSegmentApiFinished(boolean value) {
        isListAndSegmentApiFinished = value;
    }

    public static boolean isListAndSegmentApiInProgress() {
        return isListAndSegmentApiInProgress;
    }

    public static void setListAndSegmentApiInProgress(boolean value) {
        isListAndSegmentApiInProgress = value;
    }

    public static boolean isListAndSegmentAPISuccess() {
        return isListAndSegmentAPISuccess;
    }

    public static void setListAndSegmentAPISuccess(boolean value) {
        isListAndSegmentAPISuccess = value;
    }

    public static boolean isUserAttributesApiFinished() {
        return isUserAttributesApiFinished;
    }

    public static void setUserAttributesApiFinished(boolean value) {
        isUserAttributesApiFinished = value;
    }

    public static void setUserAttributesApiInProgress(boolean value) {
        isUserAttributesApiInProgress = value;
    }

    public static void setUserAttributesAPISuccess(boolean value) {
        isUserAttributesAPISuccess = value;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Delegates to the static getInstance, so the same first-call rule for the context
         * applies.
         */
        public Smartech getInstance(WeakReference<Context> contextRef) {
            return Smartech.getInstance(contextRef);
        }
    }
}
