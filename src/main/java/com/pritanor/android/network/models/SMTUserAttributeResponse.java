/*
 * Response model for user attribute data: an updated-time string and a payload string held in a
 * nested holder, extending SMTResponse. The holder's toString renders its two fields as a JSON
 * object, and the outer toString embeds that text.
 */
package com.pritanor.android.network.models;

import org.json.JSONException;
import org.json.JSONObject;

public final class SMTUserAttributeResponse extends SMTResponse {

    /**
     * Stays null until setAttributesData is called. The outer toString then prints
     * "attributesData=null".
     */
    private UserAttributesData attributesData;

    public static final class UserAttributesData {
        private String updatedTime;

        private String payload;

        @Override
        public String toString() {
            try {
                JSONObject json = new JSONObject();
                // org.json's put with a null value removes the key, so a null field is left out of
                // the JSON text instead of being written as null.
                json.put("updatedTime", this.updatedTime);
                json.put("payload", this.payload);
                return json.toString();
            } catch (JSONException e) {
                // The throw keyword only satisfies the compiler. sneakyThrow always throws itself
                // and never returns a value.
                throw sneakyThrow(e);
            }
        }

        // Rethrows a checked exception unchanged without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        public final String getPayload() {
            return this.payload;
        }

        public final String getUpdatedTime() {
            return this.updatedTime;
        }

        public final void setPayload(String payload) {
            this.payload = payload;
        }

        public final void setUpdatedTime(String updatedTime) {
            this.updatedTime = updatedTime;
        }
    }

    public final UserAttributesData getAttributesData() {
        return this.attributesData;
    }

    public final void setAttributesData(UserAttributesData userAttributesData) {
        this.attributesData = userAttributesData;
    }

    @Override
    public String toString() {
        // String concatenation calls UserAttributesData.toString, giving e.g.
        // SMTUserAttributeResponse(attributesData={"updatedTime":"5","payload":"x"}).
        return "SMTUserAttributeResponse(attributesData=" + this.attributesData + ')';
    }
}
