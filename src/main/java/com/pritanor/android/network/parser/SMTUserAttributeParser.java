/*
 * Turns a network response body into an SMTUserAttributeResponse by reading two short JSON keys
 * into a new attributes holder. A null body gives an empty response with no API type id and no
 * attributes. Any parse failure is logged and the partly filled response is returned instead of
 * thrown.
 */
package com.pritanor.android.network.parser;

import kotlin.jvm.internal.Intrinsics;

import com.pritanor.android.logger.SMTLogger;
import com.pritanor.android.network.SMTHttpRequestClient;
import com.pritanor.android.network.models.SMTUserAttributeResponse;

import org.json.JSONObject;

public final class SMTUserAttributeParser {
    private final String KEY_UPDATED_TIME = "updt";
    private final String KEY_PAYLOAD = "pld";
    private final String TAG = SMTUserAttributeParser.class.getSimpleName();

    public final SMTUserAttributeResponse parse(SMTHttpRequestClient.NetworkResponse networkResponse) {
        Intrinsics.checkNotNullParameter(networkResponse, "networkResponse");
        SMTUserAttributeResponse response = new SMTUserAttributeResponse();
        // Returning here leaves both the API type id and attributesData unset.
        if (networkResponse.getResponse() == null) {
            SMTLogger.INSTANCE.v(this.TAG, "User attributes response is null");
            return response;
        }
        response.setSmtApiTypeID(networkResponse.getApiID());
        try {
            String responseBody = networkResponse.getResponse();
            // Malformed JSON throws here and goes to the catch, after the API id was set but
            // before attributesData exists, so attributesData stays null.
            JSONObject json = new JSONObject(responseBody == null ? "" : responseBody);
            response.setAttributesData(new SMTUserAttributeResponse.UserAttributesData());
            SMTUserAttributeResponse.UserAttributesData attributesData = response.getAttributesData();
            if (attributesData != null) {
                // optString returns "" for a missing key. For example, {"pld":"x"} gives
                // updatedTime "" and payload "x".
                attributesData.setUpdatedTime(json.optString(this.KEY_UPDATED_TIME));
            }
            if (attributesData != null) {
                attributesData.setPayload(json.optString(this.KEY_PAYLOAD));
            }
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }
        return response;
    }
}
