/*
 * Registers the device as a test device when a matching deeplink arrives, and keeps the locally
 * stored test in-app rules in step with the test guid list. In handleDeeplink, the intent URI's
 * host and query are read, and the auth key and app id are checked against the app's own id.
 * sendAddTestDeviceRequest then queues a POST whose base URL, endpoint query and body come from
 * stored preferences and device info. The result comes back to this same object through the
 * response listener callbacks, which record the outcome in the "isThisDeviceTestDevice"
 * preference. Separately, processTestDeviceData compares the device's unique id with the stored
 * "guids" list and either stores the matching test events and their ids or clears them. Every step
 * shares the weakly held context and the app preference store.
 */
package com.pritanor.android.testdevice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pritanor.android.Smartech;
import com.pritanor.android.contentpz2.ContentPzStore;
import com.pritanor.android.event.SMTEventCommonDataDump;
import com.pritanor.android.eventdata.EventData;
import com.pritanor.android.identity.AppInfoProvider;
import com.pritanor.android.identity.IdentityProvider;
import com.pritanor.android.identity.DeviceInfo;
import com.pritanor.android.identity.DeviceInfoManager;
import com.pritanor.android.identity.ToastHelper;
import com.pritanor.android.inapp.EventDataParser;
import com.pritanor.android.inapp.InAppHelper;
import com.pritanor.android.logger.SMTLogger;
import com.pritanor.android.network.SMTEnumHttpMethodType;
import com.pritanor.android.network.SMTNetworkManager;
import com.pritanor.android.network.SMTRequestQueue;
import com.pritanor.android.network.SMTResponseListener;
import com.pritanor.android.network.models.SMTRequest;
import com.pritanor.android.network.models.SMTResponse;
import com.pritanor.android.preference.SMTGUIDPreferenceHelper;
import com.pritanor.android.preference.SMTPreferenceHelper;
import com.pritanor.android.utility.SMTCommonUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the response listener so the add-test-device request it sends reports its outcome
 * back to this same instance.
 */
public final class TestDeviceHandler implements SMTResponseListener {
    /**
     * Simple class name, used as the tag for every log line written here.
     */
    private final String tag;
    /**
     * Held weakly, so each method reads it again and skips its context-dependent work when the
     * context has been cleared.
     */
    private final WeakReference<Context> contextRef;

    public TestDeviceHandler(WeakReference<Context> context) {
        this.contextRef = context;
        this.tag = TestDeviceHandler.class.getSimpleName();
    }

    /**
     * Builds the relative path for the add request, with the shared event URL parameters added
     * after a '?'. If the context is gone or building the parameters throws, the bare path without
     * a query is returned instead.
     */
    private final String getEndPoint() {
        String endPoint;
        try {
            Context context = this.contextRef.get();
            if (context != null) {
                endPoint = "v3/test_device/add" + '?' + new SMTEventCommonDataDump(context).getURLParameters();
                return endPoint;
            }
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }
        endPoint = "v3/test_device/add";
        return endPoint;
    }

    /**
     * Returns true only when the auth key is non-empty and the app id is non-empty and equals the
     * app id reported by the device helper. A missing stored id becomes "", so it never matches:
     * deeplink "a1" against stored "a1" passes, but against a null stored id it shows a toast and
     * returns false. Each failure shows a toast and writes an error log.
     */
    private final boolean validateCredentials(String authKey, String appId) {
        if (authKey != null && authKey.length() > 0) {
            AppInfoProvider appInfoProvider =  DeviceInfoManager.Companion
                    .getInstance(this.contextRef).getAppInfo();
            IdentityProvider deviceHelper = appInfoProvider == null ? null : appInfoProvider.getDeviceHelper();
            String appIdTemp = deviceHelper == null ? null : deviceHelper.getAppId();
            if (appIdTemp == null) {
                appIdTemp = "";
            }
            if (appId != null && appId.length() > 0 && appIdTemp.length() > 0
                    && appId.equals(appIdTemp)) {
                return true;
            }
            ToastHelper.instance.showToast("appId is either empty or not valid");
            SMTLogger.INSTANCE.e(this.tag, "appId is either empty or not valid");
            return false;
        }
        ToastHelper.instance.showToast("auth key is empty");
        SMTLogger.INSTANCE.e(this.tag, "auth key is empty");
        return false;
    }

    /**
     * Deletes stored content events whose guid equals the given rule id, using the application
     * context to reach the store. Nothing happens if the context has been cleared.
     */
    private final void removeTestDeviceGuid(String testId) {
        Context context = this.contextRef.get();
        if (context != null) {
            ContentPzStore
                    .Companion
                    .getInstance(new WeakReference<>(context.getApplicationContext()))
                    .deleteEventsByGuid(testId);
        }
    }

    /**
     * Wraps a single JSON object in an array to form the request body. The appId comes from stored
     * preferences, not from the deeplink. Missing device or app info values become "NA", and a
     * missing guid or oldGuid becomes "". If the context has been cleared, the array holds one
     * empty object.
     */
    private final JSONArray buildRequestParams(String authKey, int tdSrc, int cId) {
        Map hashMap = new HashMap();
        JSONArray jsonArray = new JSONArray();
        DeviceInfoManager deviceInfoManager =
                DeviceInfoManager.Companion.getInstance(this.contextRef);
        Context context = this.contextRef.get();
        if (context != null) {
            SMTPreferenceHelper.Companion companion = SMTPreferenceHelper.Companion;
            SMTPreferenceHelper preferenceHelperInstance =
                    companion.getAppPreferenceInstance(context,
                            null);
            hashMap.put("appId",
                    preferenceHelperInstance.getString("app_id"));
            hashMap.put("authKey", authKey);
            hashMap.put("tdSrc", Integer.valueOf(tdSrc));
            hashMap.put("cid", Integer.valueOf(cId));
            hashMap.put("guid", SMTGUIDPreferenceHelper
                    .Companion
                    .getAppPreferenceInstance(context, null)
                    .getString("smt_guid", ""));
            hashMap.put("oldGuid",
                    companion.getAppPreferenceInstance(context, null)
                            .getString("oldGuid", ""));
            hashMap.put("osName", "android");

            // Starts as "NA" and is replaced only when both the device info and its model are
            // non-null.
            String deviceModel = "NA";
            DeviceInfo deviceInfo = deviceInfoManager.getDeviceInfo();
            String osVersion = deviceInfo == null ? null : deviceInfo.getOsVersion();
            hashMap.put("osVersion", osVersion == null ? "NA" : osVersion);

            AppInfoProvider appInfoProvider = deviceInfoManager.getAppInfo();
            String appVersion = appInfoProvider == null ? null : appInfoProvider.getAppVersionName();
            hashMap.put("appVersion", appVersion == null ? "NA" : appVersion);

            String sdkVersion = appInfoProvider == null ? null : appInfoProvider.getSdkVersion();
            hashMap.put("sdkVersion",
                    sdkVersion == null ? "NA" : sdkVersion);

            String deviceMake = deviceInfo == null ? null : deviceInfo.getDeviceMake();
            hashMap.put("deviceMake", deviceMake ==
                    null ? "NA" : deviceMake);

            if (deviceInfo != null) {
                String model = deviceInfo.getDeviceModel();
                if (model != null) {
                    deviceModel = model;
                }
            }
            hashMap.put("deviceModel", deviceModel);
        }
        return jsonArray.put(new JSONObject(hashMap));
    }

    /**
     * For each rule, checks whether this device's unique id is in the rule's "guids". Matching
     * rules are marked, parsed into events and inserted, and the first event's app id is added to
     * an SQL-style in-list. Non-matching rules have their stored events removed by rule id. The
     * list is saved under "smtTestIamIds". For example, three rules where rules 0 and 2 match with
     * app ids 5 and 9 give "('5','9')". An empty array stores "", and a null array is only logged.
     */
    private final void updateTestIamIds(JSONArray testJSONArray) {
        boolean handled = false;
        try {
            Context context;
            if (testJSONArray != null) {
                if (testJSONArray.length() > 0) {
                    String deviceUniqueId =
                            Smartech.Companion.getInstance(this.contextRef).getDeviceUniqueId();
                    // Collects the matching test in-app ids as a quoted, comma separated list in parentheses
                    StringBuilder
                            inQuery = new StringBuilder();
                    inQuery.append("(");
                    int length = testJSONArray.length();
                    int i = 0;
                    while (i < length) {
                        JSONObject testJSONObject = testJSONArray.optJSONObject(i);
                        JSONArray guids =
                                testJSONObject != null ? testJSONObject.optJSONArray("guids") : null;
                        if (SMTCommonUtility.INSTANCE.checkGuidPresentInTestList$smartech_prodRelease(deviceUniqueId, guids)) {
                            SMTLogger.INSTANCE.internal(this.tag,
                                    "TestDevice guid present in test list.");
                            // Sets "tc" to 1 on the rule object before it is handed to the parser.
                            testJSONObject.put("tc", 1);
                            EventDataParser eventDataParser = new EventDataParser();
                            ArrayList<EventData> eventList =
                                    eventDataParser.parse(testJSONObject);
                            ContentPzStore
                                    .Companion
                                    .getInstance(this.contextRef)
                                    .insertEvents(eventList);
                            // A comma is added only when something already follows "(". So if rule
                            // 0 does not match and rule 1 does, length is still 1 and no leading
                            // comma is written.
                            if (i > 0 && inQuery.length() > 1) {
                                inQuery.append(",");
                                inQuery.append("'");
                                inQuery.append(eventList.get(0).getAppId());
                                inQuery.append("'");
                            } else {
                                inQuery.append("'");
                                inQuery.append(eventList.get(0).getAppId());
                                inQuery.append("'");
                            }
                        } else {
                            SMTLogger.INSTANCE.internal(this.tag, "TestDevice not present in test list.");
                            // The rule's own "id" is used as the guid for removing its stored
                            // events.
                            removeTestDeviceGuid(testJSONObject.optString("id"));
                        }
                        i++;
                    }
                    // The closing parenthesis is added even when no rule matched, which leaves
                    // "()" in the preference.
                    inQuery.append(")");
                    context = this.contextRef.get();
                    if (context != null) {
                        SMTPreferenceHelper.Companion
                                .getAppPreferenceInstance(context, null)
                                .setString("smtTestIamIds",
                                        inQuery.toString());
                        handled = true;
                    }
                } else {
                    context = this.contextRef.get();
                    if (context != null) {
                        SMTPreferenceHelper.Companion.getAppPreferenceInstance(context, null).setString("smtTestIamIds", "");
                        handled = true;
                    }
                }
            }
            // handled stays false when the array is null or the context was cleared before saving,
            // and only then is the log written.
            if (!handled) {
                SMTLogger.INSTANCE.internal(this.tag, "Test in app rules are null");
            }
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }
    }

    /**
     * Reads the stored "guids" string, parses it as a JSON array and checks whether the device's
     * unique id is in it. If the stored string is not a valid JSON array, the constructor throws;
     * that throwable is logged by message and the method returns false, as it does when the
     * context has been cleared.
     */
    public final boolean isTestDevice() {
        try {
            Context context = this.contextRef.get();
            if (context != null) {
                String guids = SMTPreferenceHelper.Companion
                        .getAppPreferenceInstance(context, null)
                        .getString("guids");
                JSONArray jsonArray = new JSONArray(guids);
                String deviceUniqueId =
                        Smartech.Companion.getInstance(this.contextRef).getDeviceUniqueId();
                return SMTCommonUtility.INSTANCE
                        .checkGuidPresentInTestList$smartech_prodRelease(deviceUniqueId, jsonArray);
            }
        } catch (Throwable e) {
            SMTLogger.INSTANCE.e(this.tag, String.valueOf(e.getMessage()));
        }
        return false;
    }

    /**
     * On a test device, sets the flag to 1, shows a toast and refreshes the stored test ids from
     * the given rules. Otherwise it sets the flag to 0, deletes events tied to the guids that the
     * in-app helper returns (only when that string is non-empty), and clears "smtTestIamIds". When
     * that guid string is null, the stored ids are left as they are.
     */
    public final void processTestDeviceData(JSONArray testJSONArray) {
        try {
            Context context = this.contextRef.get();
            if (context != null) {
                if (isTestDevice()) {
                    SMTPreferenceHelper
                            .Companion
                            .getAppPreferenceInstance(context,
                                    null)
                            .setInt("isThisDeviceTestDevice", 1);
                    SMTLogger.INSTANCE.v(this.tag, "This is a test device");
                    ToastHelper.instance.showToastOnUiThread("This is a test device");
                    updateTestIamIds(testJSONArray);
                } else {
                    SMTPreferenceHelper.Companion companion = SMTPreferenceHelper.Companion;
                    companion.getAppPreferenceInstance(context, null).setInt("isThisDeviceTestDevice", 0);
                    String guids =
                            InAppHelper.Companion.getGuids(context);
                    if (!(guids == null)) {
                        if (guids.length() > 0) {
                            ContentPzStore.Companion
                                    .getInstance(this.contextRef)
                                    .deleteEventsByTestGuid(guids);
                        }
                        companion.getAppPreferenceInstance(context, null).setString("smtTestIamIds", "");
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A request is built only for a positive client id; zero or a negative id just logs and shows
     * a toast. The built request is handed to the network manager's queue, and its result arrives
     * in onResponseSuccess or onResponseFailure below.
     */
    public final void sendAddTestDeviceRequest(String authKey, int tdSrc, int cId) throws JSONException {
        if (cId > 0) {
            SMTRequest.Builder builder = new SMTRequest.Builder()
                    .setHttpMethod(SMTEnumHttpMethodType.POST)
                    .setBaseUrl(getAddTestDeviceBaseUrl())
                    .setEndPoint(getEndPoint()).setParams(
                            buildRequestParams(authKey, tdSrc, cId))
                    .setApiId(SMTRequest.SMTApiTypeID.ADD_TO_TEST_DEVICE)
                    .setResponseListener(this);
            SMTNetworkManager.Companion
                    .getInstance(SMTRequestQueue.Companion.getInstance())
                    .processRequest(builder.build());
            return;
        }
        SMTLogger.INSTANCE.e(this.tag, "client id missing on appinit json");
        ToastHelper.instance.showToast("client id missing on appinit json");
    }

    /**
     * Reads the add-test-device base URL from app preferences through the application context. It
     * returns "" when the context has been cleared.
     */
    private final String getAddTestDeviceBaseUrl() {
        String baseUrl;
        Context context = this.contextRef.get();
        if (context != null) {
            SMTPreferenceHelper.Companion companion = SMTPreferenceHelper.Companion;
            Context applicationContext = context.getApplicationContext();
            baseUrl = companion.getAppPreferenceInstance(applicationContext, null).getString("SMT_BASE_URL_ADD_TEST_DEVICE");
        } else {
            baseUrl = "";
        }
        return baseUrl;
    }

    /**
     * Returns true only when the URI host is "smartech_sdk_td" and the credentials pass
     * validation. It returns true even if the context is gone by then and no request is sent. Any
     * other host, a null intent or URI, failed validation or a throwable gives false.
     */
    public final boolean handleDeeplink(Intent intent) {
        try {
            Uri data = intent == null ? null : intent.getData();
            String smartechDeeplinkData =  data == null ? null : data.toString();
            if (smartechDeeplinkData == null) {
                return false;
            } else {
                SMTLogger logger = SMTLogger.INSTANCE;
                logger.v(this.tag, "Smartech deeplink data:: " + smartechDeeplinkData);
                Uri smartechDeeplinkUri =  Uri.parse(smartechDeeplinkData);
                String smartechDeeplinkHost =  smartechDeeplinkUri.getHost();
                logger.v(this.tag, "Smartech deeplinkhost: " + smartechDeeplinkHost);
                if ("smartech_sdk_td".equals(smartechDeeplinkHost)) {
                       // osName is read only so it can be logged and plays no part in the check.
                       String authKey = smartechDeeplinkUri.getQueryParameter("authKey");
                               String osName = smartechDeeplinkUri.getQueryParameter("osName");
                       String appId = smartechDeeplinkUri.getQueryParameter("appId");
                       // The auth key is logged as "****" when present and as null when absent, so
                       // its value is never written to the log.
                       logger.v(this.tag, "authkey=" + (authKey == null ? null : "****") + " - osName=" + osName + " - appId=" + appId);
                    if (validateCredentials(authKey, appId)) {
                        logger.internal(this.tag, "data valid, making api call..");
                        Context context = this.contextRef.get();
                        if (context != null) {
                            // The value 1 is passed as tdSrc for requests started from a deeplink,
                            // with the client id looked up from the context.
                            sendAddTestDeviceRequest(authKey, 1, SMTCommonUtility.INSTANCE.getClientId$smartech_prodRelease(context));
                        }
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }
        return false;
    }

    /**
     * Sets "isThisDeviceTestDevice" to 1, the same flag that processTestDeviceData writes. It then
     * shows the server's message as a toast on the UI thread.
     */
    @Override
    public void onResponseSuccess(SMTResponse response) {
        try {
            SMTLogger.INSTANCE.v(this.tag,
                    "Add Test Device success :: " + response.getMessage());
            Context context = this.contextRef.get();
            if (context != null) {
                SMTPreferenceHelper.Companion.getAppPreferenceInstance(context, null).setInt("isThisDeviceTestDevice", 1);
            }
            ToastHelper.instance.showToastOnUiThread(response.getMessage());
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }
    }

    /**
     * Only logs the failure and shows the server's message; the test-device flag is not changed.
     */
    @Override
    public void onResponseFailure(SMTResponse response) {
        try {
            SMTLogger.INSTANCE.e(this.tag, "Add Test Device failure :: " + response.getMessage());
            ToastHelper.instance.showToastOnUiThread(response.getMessage());
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }
    }
}
